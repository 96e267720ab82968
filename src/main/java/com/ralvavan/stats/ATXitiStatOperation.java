/*
 * Sends one statistics event through the ATTag library by turning the event type into ATParams
 * fields and flushing them at once. process first makes sure the shared static ATTag was set up
 * for the current settings. It then fills the parameters for the matching event type, calls
 * xt_sendTag and then ATTag.sendNow, and returns true.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.utils.StringUtils;
import com.at.ATParams;
import com.at.ATTag;

import java.util.HashMap;

public class ATXitiStatOperation extends StatOperation {

	private static ATXitiStatSettings atXitiSettings = null;
	
	private static ATTag attag;

	public ATXitiStatOperation(Context context, StatEvent currentEvent,
			StatsType currentStatsType, StatSettings settings) {
		super(context, currentEvent, currentStatsType, settings);
	}

	public ATXitiStatOperation(Context context, StatsType type, HashMap<String, Object> restoredEvent) {
		super(context, type, restoredEvent);
	}

	@Override
	public boolean restoreIfNoService() {
		return false;
	}
	
	private void initialize(Context context, StatSettings settings) {
		// The tag is set up again only when none exists yet or the settings differ by equals from
		// the last ones. The cast requires the settings to be ATXitiStatSettings.
		if (attag == null || atXitiSettings == null || !atXitiSettings.equals(settings)) {
			atXitiSettings = (ATXitiStatSettings) settings;
			
			attag = ATTag.init(context, atXitiSettings.getSubDomain(), atXitiSettings.getSiteId(), atXitiSettings.getSubSiteId());
		}
	}

	@Override
	protected Boolean process(String params) throws Exception {
		
		ATParams atp = new ATParams();
		
		initialize(_context, currentSettings);
		
		if (currentEvent.getType() == StatEventType.READ || currentEvent.getType() == StatEventType.SUBLAYOUT) {
			
			String pageName = currentEvent.getPageName(currentSettings.getPagePattern());
			
			atp.setPage(pageName);
			
		} else if (currentEvent.getType() == StatEventType.KIOSKBUYCANCELED) {
			// A cancelled purchase uses the transaction id as both the order id and the cart id,
			// with status "2".
			atp.setOrderId(currentEvent.getTransactionId());
			atp.setCartId(currentEvent.getTransactionId());
			atp.setStatus("2");
			
		} else if (currentEvent.getType() == StatEventType.KIOSKBUYCOMPLETED) {
			String transactionId = StringUtils.getStringNotNull(currentEvent.getTransactionId());
			String storeName = StringUtils.getStringNotNull(currentEvent.getStoreName());
			String sku = StringUtils.getStringNotNull(currentEvent.getSku());
			String price = StringUtils.getStringNotNull(currentEvent.getPrice());
			
			// A completed purchase uses the SKU as the order id and the transaction id as the cart
			// id, with status "3". Each field first passes through getStringNotNull.
			atp.put("tp", "conf1");
			atp.setLevel2("8");
			atp.setOrderId(sku);
			atp.setCartId(transactionId);
			atp.setPaymentMethod(storeName);
			atp.setOrderPrice(price);
			atp.setStatus("3");
		} else if (currentEvent.getType() == StatEventType.KIOSKDOWNLOADISSUE) {
			// Click names join the configured tag and the issue name with "::". For example, tag
			// dl and issue Mars give dl::Mars.
			String clicName = atXitiSettings.getDowloadTag()+"::"+currentEvent.getIssueName();
			atp.xt_click("", clicName, ATParams.clicType.download);
		} else if (currentEvent.getType() == StatEventType.KIOSKREADISSUE) {
			String clicName = atXitiSettings.getReadTag()+"::"+currentEvent.getIssueName();
			atp.xt_click("", clicName, ATParams.clicType.action);
		} else if (currentEvent.getType() == StatEventType.KIOSKLAUNCHAPP) {
			// If the launch tag is empty, the event's app id is used as the page name instead.
			if (StringUtils.isNullOrEmpty(atXitiSettings.getLaunchTag())) {
				atp.setPage(currentEvent.getAppId());
			} else {
				atp.setPage(atXitiSettings.getLaunchTag());
			}
		} else if (!StringUtils.isNullOrEmpty(currentEvent.getStatsInfo())) {
			// Any other event with stats info becomes an action click named issue;type;info. The
			// issue id from the settings takes precedence over the event's own.
			String issueId = atXitiSettings.getIssueId();
			if (StringUtils.isNullOrEmpty(issueId)) {
				issueId = currentEvent.getIssueId();
			}
			
			String clicName = String.format("%s;%s;%s", issueId, currentEvent.getType().toString(), currentEvent.getStatsInfo());
			atp.xt_click("", clicName, ATParams.clicType.action);
		}
		
		atp.xt_sendTag();
		ATTag.sendNow();

		return true;
	}


}
