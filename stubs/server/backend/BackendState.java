package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;

/**
 * Replacement backend: the state that requests change (accounts, device links, sessions, grants,
 * libraries, subscriptions, push registrations, vouchers, receipts) and the catalogue read from
 * data/catalogue.json. Every answer is computed from them and the request. No device is a tester,
 * a paid issue is granted only through a purchase or subscription recorded here, and no voucher
 * exists until a test adds one.
 */
public final class BackendState {

    /** What one account or anonymous device owns. */
    public static final class Owner {
        final String key;
        public final Set<String> acquired = new LinkedHashSet<>();
        public final Set<String> library = new LinkedHashSet<>();
        /** product id to title id */
        public final Map<String, String> subscriptions = new LinkedHashMap<>();

        Owner(String key) {
            this.key = key;
        }
    }

    static final class Account {
        String password;
        String metadata;
    }

    /**
     * A status of the client's own ConnectionErrorType, the data to seal (null on error), and the
     * sentence for the user that the answer's message carries (empty where the app's own text says it all).
     */
    static final class Answer {
        final ConnectionErrorType status;
        final Object data;
        final String message;

        Answer(ConnectionErrorType status, Object data) {
            this(status, data, "");
        }

        Answer(ConnectionErrorType status, Object data, String message) {
            this.status = status;
            this.data = data;
            this.message = message;
        }
    }

    private static final Answer OK = new Answer(ConnectionErrorType.NoError, Collections.emptyMap());
    private static final String NO_PUSH_SUBSCRIPTION = "No push subscription is registered for this device.";
    private static final String PURCHASE_NOT_CONFIRMED = "The store did not confirm this purchase.";
    private static final String NOT_ACQUIRED = "This issue has not been acquired with this account.";

    private final Gson _gson = new Gson();
    private final Map<String, Object> _catalogue;
    private final String _bundleId;
    private String _baseUrl = "";

    private final Map<String, Account> _accounts = new HashMap<>();
    private final Map<String, String> _deviceLinks = new HashMap<>();
    private final Map<String, String[]> _sessions = new HashMap<>();
    private final Map<String, Owner> _owners = new HashMap<>();
    private final Map<String, Map<String, Object>> _push = new HashMap<>();
    private final Map<String, String> _vouchers = new HashMap<>();
    private final Map<String, String> _receipts = new HashMap<>();
    private final List<Object> _stats = new ArrayList<>();
    private volatile CountDownLatch _packagesHeld = new CountDownLatch(0);
    private volatile long _lastAnswer = System.nanoTime();

    @SuppressWarnings("unchecked")
    BackendState(Path data) throws Exception {
        _catalogue = _gson.fromJson(Files.readString(data.resolve("catalogue.json")), Map.class);
        _bundleId = (String) _catalogue.get("bundleId");
    }

    void setBaseUrl(String baseUrl) {
        _baseUrl = baseUrl;
    }

    // Accessors for tests ---------------------------------------------------------------------

    /** Forgets every account, session, grant, registration, voucher and receipt. */
    public synchronized void reset() {
        Stream.of(_accounts, _deviceLinks, _sessions, _owners, _push, _vouchers, _receipts).forEach(Map::clear);
        _stats.clear();
        releasePackages();
    }

    /** True when no request has been answered for the given time. */
    public boolean quietFor(long millis) {
        return System.nanoTime() - _lastAnswer >= millis * 1000000L;
    }

    /** Holds each package download from now until releasePackages. */
    public void holdPackages() {
        _packagesHeld = new CountDownLatch(1);
    }

    public void releasePackages() {
        _packagesHeld.countDown();
    }

    void awaitPackages() {
        try {
            _packagesHeld.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void addVoucher(String code, String issueId) {
        _vouchers.put(code, issueId);
    }

    /** What the account with this email, or else the anonymous device with this uid, owns. */
    public synchronized Owner owner(String emailOrUid) {
        Owner owner = _owners.get("account:" + emailOrUid);
        return owner != null ? owner : _owners.get("device:" + emailOrUid);
    }

    public synchronized Map<String, Object> pushRegistration(String uid) {
        return _push.get(uid);
    }

    // Requests --------------------------------------------------------------------------------

    synchronized Answer answer(String appCertificate, String locale, Map<String, Object> r) {
        _lastAnswer = System.nanoTime();
        if (!_bundleId.equals(appCertificate)) {
            return error(ConnectionErrorType.BadApplicationError);
        }
        String pattern = text(r.get("pattern"));
        String service = text(r.get("service"));
        if ("hello".equals(pattern) && service == null) {
            return hello(r);
        }
        String[] session = _sessions.get(text(r.get("token")));
        if (session == null || !session[0].equals(text(r.get("uid")))) {
            return error(ConnectionErrorType.NoSessionError);
        }
        Owner owner = ownerOf(session);
        switch (pattern + "/" + service) {
            case "account/create": return createAccount(r);
            case "account/lookup": return _accounts.containsKey(text(r.get("email"))) ? OK : error(ConnectionErrorType.UserNotFoundError);
            case "account/link": return link(session, r);
            case "account/unlink": return unlink(session, r);
            case "account/get": return accountInfo(session);
            case "account/set": return setAccount(session, r);
            case "account/forgotPassword": return _accounts.containsKey(text(r.get("email"))) ? OK : error(ConnectionErrorType.UserNotFoundError);
            case "account/getMetadata": return accountMetadata(session);
            case "account/clean": owner.acquired.clear(); owner.library.clear(); owner.subscriptions.clear(); return OK;
            case "notification/subscribe": return subscribePush(session[0], r);
            case "notification/update_channel": return updatePush(session[0], r, "channels");
            case "notification/update_location": return updatePush(session[0], r, "long", "lat");
            case "notification/unsubscribe": return _push.remove(session[0]) != null ? OK : error(ConnectionErrorType.ActionFailedError, NO_PUSH_SUBSCRIPTION);
            case "category/getAll": return data("categories", wrap("category", list("categories")));
            case "category/getContent": return categoryContent(owner, r);
            case "title/getAll": return data("titles", wrap("title", list("titles")));
            case "title/getAllCurrentSubscriptions": return subscriptions(owner, text(r.get("titleId")));
            case "title/subscribe": return subscribe(owner, r);
            case "purchase/getUserSubscriptions": return subscriptions(owner, null);
            case "purchase/restore": return restore(owner, r);
            case "issue/getAll": return issuesOfTitle(owner, r);
            case "issue/getByIds": return data("issues", issues(owner, ids(r.get("issueIds"))));
            case "issue/getWithSimpleQuery": return simpleQuery(owner, r);
            case "issue/search": return search(owner, r);
            case "issue/getAllAcquired": return page(owner, owner.acquired, r);
            case "issue/getUserLibrary": return page(owner, owner.library, r);
            case "issue/addInUserLibrary": return addInLibrary(owner, ids(r.get("issueIds")));
            case "issue/removeFromUserLibrary": return owner.library.removeAll(ids(r.get("issueIds"))) ? OK : error(ConnectionErrorType.ActionFailedError, "This issue is not in the library.");
            case "issue/add": return addIssue(owner, r);
            case "issue/selectIssue": return selectIssue(owner, text(r.get("issueId")));
            case "issue/getSource": return source(owner, text(r.get("issueId")));
            case "issue/getIssueAndSource": return issueAndSource(owner, r, find("issues", text(r.get("issueId"))));
            case "issue/getIssueAndSourceForTitle": return issueAndSource(owner, r, latestIssue(text(r.get("titleId"))));
            case "issue/getMedia": return media(text(r.get("issueId")));
            case "featuredItems/get": return featured(text(r.get("key")), r.get("forcedLocale") != null ? text(r.get("forcedLocale")) : locale);
            case "voucher/redeem": return redeem(owner, text(r.get("code")));
            case "addStats/data": _stats.add(r.get("data")); return OK;
            default: return error(ConnectionErrorType.BadParameterError);
        }
    }

    private Answer hello(Map<String, Object> r) {
        String uid = text(r.get("uid"));
        String email = text(r.get("email"));
        if (email != null && !passwordMatches(email, r)) {
            return error(ConnectionErrorType.BadLoginError);
        }
        String token = UUID.randomUUID().toString();
        _sessions.put(token, new String[] { uid, email != null ? email : _deviceLinks.get(uid) });
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("applicationBundleId", _bundleId);
        answer.put("tester", false);
        answer.put("token", token);
        Account account = _accounts.get(_sessions.get(token)[1]);
        if (account != null && account.metadata != null) {
            answer.put("metadata", account.metadata);
        }
        return new Answer(ConnectionErrorType.NoError, answer);
    }

    // Accounts --------------------------------------------------------------------------------

    private boolean passwordMatches(String email, Map<String, Object> r) {
        Account account = _accounts.get(email);
        return account != null && account.password.equals(String.valueOf(text(r.get("password"))));
    }

    private Answer createAccount(Map<String, Object> r) {
        String email = text(r.get("email"));
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(ConnectionErrorType.InvalidLoginError);
        }
        if (_accounts.containsKey(email)) {
            return error(ConnectionErrorType.ActionFailedError, "An account already exists for this e-mail address.");
        }
        Account account = new Account();
        account.password = String.valueOf(text(r.get("password")));
        account.metadata = r.get("metadatas") != null ? _gson.toJson(r.get("metadatas")) : null;
        _accounts.put(email, account);
        return OK;
    }

    private Answer link(String[] session, Map<String, Object> r) {
        String email = text(r.get("email"));
        if (!passwordMatches(email, r)) {
            return error(_accounts.containsKey(email) ? ConnectionErrorType.BadLoginError : ConnectionErrorType.UserNotFoundError);
        }
        _deviceLinks.put(session[0], email);
        session[1] = email;
        String metadata = _accounts.get(email).metadata;
        return new Answer(ConnectionErrorType.NoError, metadata != null ? Map.of("metadata", metadata) : Map.of());
    }

    private Answer unlink(String[] session, Map<String, Object> r) {
        String email = text(r.get("email"));
        if (email == null || !email.equals(session[1]) || !passwordMatches(email, r)) {
            return error(ConnectionErrorType.BadLoginError);
        }
        _deviceLinks.remove(session[0]);
        session[1] = null;
        return OK;
    }

    private Answer accountInfo(String[] session) {
        Account account = _accounts.get(session[1]);
        if (account == null) {
            return error(ConnectionErrorType.UserNotFoundError);
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("email", session[1]);
        info.put("metadata", account.metadata);
        return new Answer(ConnectionErrorType.NoError, info);
    }

    private Answer setAccount(String[] session, Map<String, Object> r) {
        Account account = _accounts.get(session[1]);
        if (account == null) {
            return error(ConnectionErrorType.UserNotFoundError);
        }
        if (r.get("password") != null) {
            account.password = text(r.get("password"));
        }
        if (r.get("metadatas") != null) {
            account.metadata = _gson.toJson(r.get("metadatas"));
        }
        return OK;
    }

    private Answer accountMetadata(String[] session) {
        Account account = _accounts.get(session[1]);
        if (account == null) {
            return error(ConnectionErrorType.UserNotFoundError);
        }
        return data("data", account.metadata != null ? account.metadata : "{}");
    }

    // Push ------------------------------------------------------------------------------------

    private Answer subscribePush(String uid, Map<String, Object> r) {
        if (text(r.get("notificationToken")) == null) {
            return error(ConnectionErrorType.BadParameterError);
        }
        Map<String, Object> registration = new HashMap<>();
        registration.put("notificationToken", text(r.get("notificationToken")));
        registration.put("titles", r.get("titles"));
        registration.put("deviceInformation", r.get("deviceInformation"));
        _push.put(uid, registration);
        return OK;
    }

    private Answer updatePush(String uid, Map<String, Object> r, String... keys) {
        Map<String, Object> registration = _push.get(uid);
        if (registration == null) {
            return error(ConnectionErrorType.ActionFailedError, NO_PUSH_SUBSCRIPTION);
        }
        for (String key : keys) {
            registration.put(key, r.get(key));
        }
        return OK;
    }

    // Catalogue -------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) _catalogue.get(key);
    }

    private Map<String, Object> find(String key, String id) {
        return list(key).stream().filter(m -> m.get("id").equals(id)).findFirst().orElse(null);
    }

    private Map<String, Object> latestIssue(String titleId) {
        return list("issues").stream().filter(i -> i.get("titleBundleId").equals(titleId))
                .max((a, b) -> Long.compare(date(a), date(b))).orElse(null);
    }

    private static long date(Map<String, Object> issue) {
        return Long.parseLong((String) issue.get("publicationDate"));
    }

    /** The issue as the client reads it, with what this owner has of it. */
    private Map<String, Object> issue(Owner owner, Map<String, Object> stored) {
        Map<String, Object> issue = new LinkedHashMap<>(stored);
        String id = (String) stored.get("id");
        issue.put("test", false);
        issue.put("acquired", owner.acquired.contains(id));
        issue.put("inAppLibrary", owner.library.contains(id));
        issue.put("acquirableViaSubsciption", !owner.acquired.contains(id) && owner.subscriptions.containsValue(stored.get("titleBundleId")));
        issue.put("resources", Map.of("coverId", id, "thumbnailId", id, "previewId", id, "summaryId", id));
        return issue;
    }

    private List<Map<String, Object>> issues(Owner owner, Iterable<String> ids) {
        List<Map<String, Object>> issues = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> stored = find("issues", id);
            if (stored != null) {
                issues.add(Map.of("issue", issue(owner, stored)));
            }
        }
        return issues;
    }

    private static List<Map<String, Object>> wrap(String key, List<Map<String, Object>> items) {
        return items.stream().map(item -> Map.<String, Object> of(key, item)).collect(Collectors.toList());
    }

    private static boolean available(Map<String, Object> issue, Object filter) {
        String code = text(filter);
        return code == null || code.equals(text(IssueAvailability.All.getFilterCode()))
                || code.equals(text(IssueAvailability.getIssueAvailability((String) issue.get("availability")).getFilterCode()));
    }

    private List<String> idsWhere(java.util.function.Predicate<Map<String, Object>> test) {
        return list("issues").stream().filter(test).sorted((a, b) -> Long.compare(date(b), date(a))).map(i -> (String) i.get("id"))
                .collect(Collectors.toList());
    }

    private Answer issuesOfTitle(Owner owner, Map<String, Object> r) {
        String titleId = text(r.get("titleId"));
        if (find("titles", titleId) == null) {
            return error(ConnectionErrorType.NoTitlesError);
        }
        long since = r.get("timestamp") != null ? Long.parseLong(text(r.get("timestamp"))) : 0;
        return data("issues", issues(owner, idsWhere(i -> i.get("titleBundleId").equals(titleId) && date(i) >= since && available(i, r.get("filter")))));
    }

    @SuppressWarnings("unchecked")
    private Answer simpleQuery(Owner owner, Map<String, Object> r) {
        List<Map<String, Object>> answer = new ArrayList<>();
        for (Map<String, Object> query : (List<Map<String, Object>>) _gson.fromJson(text(r.get("query")), List.class)) {
            String titleId = text(query.get("titleId"));
            long from = query.get("fromDate") != null ? Long.parseLong(text(query.get("fromDate"))) : 0;
            List<String> ids = idsWhere(i -> i.get("titleBundleId").equals(titleId) && date(i) >= from);
            int max = query.get("maxNumber") != null ? Integer.parseInt(text(query.get("maxNumber"))) : ids.size();
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("titleIdentifier", titleId);
            entry.put("issues", issues(owner, ids.subList(0, Math.min(max, ids.size()))));
            answer.add(entry);
        }
        return data("issues", answer);
    }

    private Answer search(Owner owner, Map<String, Object> r) {
        List<String> tokens = ids(r.get("tokens"));
        return data("issues", issues(owner, idsWhere(i -> {
            String words = (i.get("name") + " " + i.get("description")).toLowerCase();
            return tokens.stream().allMatch(t -> words.contains(t.toLowerCase()));
        })));
    }

    private Answer page(Owner owner, Set<String> ids, Map<String, Object> r) {
        List<String> all = new ArrayList<>(ids);
        List<String> slice = slice(all, r);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("issues", issues(owner, slice));
        answer.put("moreToLoad", !slice.isEmpty() && !slice.get(slice.size() - 1).equals(all.get(all.size() - 1)));
        return new Answer(ConnectionErrorType.NoError, answer);
    }

    /** The ids from "offset" on, at most "limit" of them. */
    private static List<String> slice(List<String> ids, Map<String, Object> r) {
        int offset = r.get("offset") != null ? Integer.parseInt(text(r.get("offset"))) : 0;
        int end = r.get("limit") != null ? Math.min(ids.size(), offset + Integer.parseInt(text(r.get("limit")))) : ids.size();
        return ids.subList(Math.min(offset, end), end);
    }

    private Answer categoryContent(Owner owner, Map<String, Object> r) {
        String categoryId = text(r.get("categoryId"));
        Map<String, Object> category = find("categories", categoryId);
        if (category == null) {
            return error(ConnectionErrorType.BadParameterError);
        }
        Map<String, Object> content = new LinkedHashMap<>();
        if (Boolean.TRUE.equals(r.get("getCategories"))) {
            content.put("categories", wrap("category", list("categories").stream().filter(c -> categoryId.equals(c.get("parentId"))).collect(Collectors.toList())));
        }
        @SuppressWarnings("unchecked")
        List<String> inCategory = (List<String>) category.get("issues");
        List<String> ids = idsWhere(i -> inCategory.contains(i.get("id")) && available(i, r.get("filter")));
        content.put("issues", issues(owner, slice(ids, r)));
        return data("content", content);
    }

    /** The entries for this key and locale (or for every locale), "{base}" in them standing for this server. */
    @SuppressWarnings("unchecked")
    private Answer featured(String key, String locale) {
        List<Map<String, Object>> entries = ((List<Map<String, Object>>) _catalogue.get("featured")).stream()
                .filter(e -> e.get("key").equals(key) && (e.get("locale").equals("") || e.get("locale").equals(locale)))
                .map(e -> (Map<String, Object>) _gson.fromJson(_gson.toJson(e).replace("{base}", _baseUrl), Map.class)).collect(Collectors.toList());
        return data("entries", entries);
    }

    private Answer media(String issueId) {
        if (find("issues", issueId) == null) {
            return error(ConnectionErrorType.BadParameterError);
        }
        return data("url", _baseUrl + "media/" + issueId + "/thumbnail?format=png");
    }

    // Grants ----------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private Map<String, Object> product(String productId) {
        for (Map<String, Object> title : list("titles")) {
            for (Map<String, Object> product : (List<Map<String, Object>>) title.get("products")) {
                List<Map<String, Object>> variants = new ArrayList<>((List<Map<String, Object>>) product.getOrDefault("subscriptionProducts", List.of()));
                variants.add(product);
                for (Map<String, Object> variant : variants) {
                    if (variant.get("productId").equals(productId)) {
                        Map<String, Object> found = new LinkedHashMap<>(variant);
                        found.put("titleId", title.get("id"));
                        return found;
                    }
                }
            }
        }
        return null;
    }

    private Answer subscriptions(Owner owner, String titleId) {
        List<Map<String, Object>> products = new ArrayList<>();
        owner.subscriptions.forEach((productId, title) -> {
            if (titleId == null || titleId.equals(title)) {
                Map<String, Object> product = product(productId);
                product.put("subscribed", true);
                products.add(Map.of("product", product));
            }
        });
        return data("products", products);
    }

    /**
     * The purchase a receipt proves, as the client's buildFinalReceipt sends it: its "receipt" is the
     * store's JSON in Base64, naming the bought "productId" (a SKU) and a "purchaseToken". Null when it
     * doesn't, or when another owner already recorded that token.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> purchase(Owner owner, Object receipt) {
        try {
            Map<String, Object> sent = _gson.fromJson(text(receipt), Map.class);
            Map<String, Object> store = _gson.fromJson(new String(Base64.getDecoder().decode(text(sent.get("receipt"))), StandardCharsets.UTF_8), Map.class);
            String token = text(store.get("purchaseToken"));
            String owned = _receipts.get(token);
            if (token == null || text(store.get("productId")) == null || (owned != null && !owned.equals(owner.key))) {
                return null;
            }
            _receipts.put(token, owner.key);
            return store;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Answer addIssue(Owner owner, Map<String, Object> r) {
        Map<String, Object> issue = find("issues", text(r.get("issueId")));
        if (issue == null) {
            return error(ConnectionErrorType.BadParameterError);
        }
        String sku = (String) issue.get("sku");
        if (owner.acquired.contains(issue.get("id"))) {
            return error(ConnectionErrorType.IssueAlreadyBoughtError);
        }
        if (sku != null && !sku.isEmpty()) {
            Map<String, Object> purchase = purchase(owner, r.get("receipt"));
            if (purchase == null || !sku.equals(purchase.get("productId"))) {
                return error(ConnectionErrorType.ActionFailedError, PURCHASE_NOT_CONFIRMED);
            }
        }
        owner.acquired.add((String) issue.get("id"));
        return OK;
    }

    private Answer subscribe(Owner owner, Map<String, Object> r) {
        String productId = text(r.get("productId"));
        Map<String, Object> product = product(productId);
        if (product == null || !product.get("titleId").equals(text(r.get("titleId")))) {
            return error(ConnectionErrorType.BadParameterError);
        }
        if (owner.subscriptions.containsKey(productId)) {
            return error(ConnectionErrorType.SubscriptionAlreadyBoughtError);
        }
        Map<String, Object> purchase = purchase(owner, r.get("receipt"));
        if (purchase == null || !product.get("sku").equals(purchase.get("productId"))) {
            return error(ConnectionErrorType.ActionFailedError, PURCHASE_NOT_CONFIRMED);
        }
        owner.subscriptions.put(productId, (String) product.get("titleId"));
        return OK;
    }

    /** Grants again what a store receipt bought: an issue by its SKU or a subscription product by its SKU. */
    @SuppressWarnings("unchecked")
    private Answer restore(Owner owner, Map<String, Object> r) {
        Map<String, Object> purchase = purchase(owner, r.get("receipt"));
        if (purchase == null) {
            return error(ConnectionErrorType.ActionFailedError, "The store holds no purchase to restore.");
        }
        Object sku = purchase.get("productId");
        for (Map<String, Object> issue : list("issues")) {
            if (sku.equals(issue.get("sku"))) {
                owner.acquired.add((String) issue.get("id"));
                return OK;
            }
        }
        for (Map<String, Object> title : list("titles")) {
            for (Map<String, Object> family : (List<Map<String, Object>>) title.get("products")) {
                for (Map<String, Object> product : (List<Map<String, Object>>) family.getOrDefault("subscriptionProducts", List.of())) {
                    if (sku.equals(product.get("sku"))) {
                        owner.subscriptions.put((String) product.get("productId"), (String) title.get("id"));
                        return OK;
                    }
                }
            }
        }
        return error(ConnectionErrorType.ActionFailedError, "This purchase is not sold by this kiosk.");
    }

    private Answer selectIssue(Owner owner, String issueId) {
        Map<String, Object> issue = find("issues", issueId);
        if (issue == null || !owner.subscriptions.containsValue(issue.get("titleBundleId"))) {
            return error(ConnectionErrorType.ActionFailedError, "This issue is not part of your subscriptions.");
        }
        owner.acquired.add(issueId);
        return OK;
    }

    private Answer redeem(Owner owner, String code) {
        String issueId = _vouchers.remove(code);
        if (issueId == null) {
            return error(ConnectionErrorType.ActionFailedError, "This code is not valid or has already been used.");
        }
        owner.acquired.add(issueId);
        return OK;
    }

    private Answer addInLibrary(Owner owner, List<String> ids) {
        for (String id : ids) {
            if (!entitled(owner, find("issues", id))) {
                return error(ConnectionErrorType.ActionFailedError, NOT_ACQUIRED);
            }
        }
        owner.library.addAll(ids);
        return OK;
    }

    private static boolean entitled(Owner owner, Map<String, Object> issue) {
        return issue != null && (owner.acquired.contains(issue.get("id")) || ((String) issue.get("sku")).isEmpty());
    }

    // Sources ---------------------------------------------------------------------------------

    /** The package to download; its hash is the MD5 of its document.xml, which the reader checks again. */
    private Map<String, Object> sourceOf(String issueId) {
        byte[] zip = ReplacementBackend.issuePackage(issueId);
        Path document = ReplacementBackend.DATA.resolve("issues/" + issueId + "/document.xml");
        Map<String, Object> source = new LinkedHashMap<>();
        source.put("source", _baseUrl + "packages/" + issueId + ".zip");
        source.put("url", source.get("source"));
        source.put("issueId", issueId);
        try {
            source.put("hash", md5Hex(Files.isRegularFile(document) ? Files.readAllBytes(document) : zip));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        source.put("applicationId", _bundleId);
        source.put("kind", "DEFAULT");
        source.put("filesize", zip.length);
        return source;
    }

    private Answer source(Owner owner, String issueId) {
        return entitled(owner, find("issues", issueId)) ? new Answer(ConnectionErrorType.NoError, sourceOf(issueId)) : error(ConnectionErrorType.ActionFailedError, NOT_ACQUIRED);
    }

    private Answer issueAndSource(Owner sessionOwner, Map<String, Object> r, Map<String, Object> stored) {
        String email = text(r.get("email"));
        Owner owner = email != null && passwordMatches(email, r) ? ownerOf(new String[] { null, email }) : sessionOwner;
        if (!entitled(owner, stored)) {
            return error(ConnectionErrorType.ActionFailedError, NOT_ACQUIRED);
        }
        Map<String, Object> issue = issue(owner, stored);
        issue.put("source", sourceOf((String) stored.get("id")));
        return data("issue", issue);
    }

    // Helpers ---------------------------------------------------------------------------------

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : Envelope.md5(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Owner ownerOf(String[] session) {
        return _owners.computeIfAbsent(session[1] != null ? "account:" + session[1] : "device:" + session[0], Owner::new);
    }

    /** A request value as text; whole numbers (Gson reads them as Double) without ".0". */
    static String text(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? null : String.valueOf(value);
    }

    /** Ids sent as a list or as "a;b;". */
    @SuppressWarnings("unchecked")
    private static List<String> ids(Object value) {
        if (value instanceof List) {
            return ((List<Object>) value).stream().map(BackendState::text).collect(Collectors.toList());
        }
        return value == null ? List.of() : Stream.of(text(value).split(";")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    private static Answer data(String key, Object value) {
        return new Answer(ConnectionErrorType.NoError, Map.of(key, value));
    }

    private static Answer error(ConnectionErrorType type) {
        return new Answer(type, null);
    }

    private static Answer error(ConnectionErrorType type, String message) {
        return new Answer(type, null, message);
    }
}
