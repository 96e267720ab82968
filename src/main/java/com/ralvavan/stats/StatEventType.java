/*
 * Names the kinds of user event, from kiosk purchases and logins to in-reading actions, notes,
 * bookmarks and interface commands, and gives each one a fixed camelCase label through toString.
 * Every constant currently has its own case in that switch, and the 34 labels are all distinct, so
 * a label identifies exactly one constant. The labels differ from the constant names, so name()
 * and toString() give different text for the same value.
 */
package com.ralvavan.stats;

/**
 * Enumerate of all the interactive events
 * handle by the stat manager
 *
 */
public enum StatEventType {

    // Kiosk behaviors
    KIOSKBUYCOMPLETED,
    KIOSKBUYCANCELED,
    KIOSKREADISSUE,
    KIOSKLAUNCHAPP,
    KIOSKDOWNLOADISSUE,
    KIOSKREMOVEISSUE,
    KIOSKUSERLOGIN,
    KIOSKUSERLOGOUT,

    // Actions in the reading session
    READ,
    VIDEO,
    LINK,
    PODCAST,
    STARTSESSION,
    STOPSESSION,
    ACTION,
    IMAGEFULLSCREEN,
    SLIDESHOWFULLSCREEN,
    SLIDESHOWSCROLL,
    KARAOKE,
    COMIC,
    GUIDEDREADING,
    SUBLAYOUT,
    DRAGACTION,

	// Notes & bookmarks
    ADDNOTE,
    REMOVENOTE,
    ADDBOOKMARK,
    REMOVEBOOKMARK,
    SHOWNOTESANDBOOKMARKS,
    
    // UI hooks
    SHOWHELP,
    /**
     * The label for this constant is "showSettings", so code comparing strings must use that
     * spelling rather than the constant name.
     */
    SHOWSETTIGNS,
    SEARCHINCONTENT,
    GOTOSUMMARY,
    SHOWALLPAGES, 
    SHOWTOC;

    /**
     * The toString method is used to convert the enumerate value into
     * a human readable version
     *
     * @return the String containing the human readable version of the
     *         enumerate value
     */
    @Override
    public String toString() {
        // Fallback label kept when no case below matches; with every constant handled today it is
        // returned only if a constant is added later without a matching case.
        String res = "unknownEvent";
        // Labels are not the constant names, so StatEventType.valueOf("readPage") throws
        // IllegalArgumentException; turning a label back into a constant needs a search over
        // values() comparing toString().
        switch (this) {

            case ACTION:
                res = "action";
                break;

            case ADDNOTE:
                res = "addNote";
                break;

            case ADDBOOKMARK:
                res = "addBookmark";
                break;

            case COMIC:
                res = "readComic";
                break;

            case DRAGACTION:
                res = "dragObject";
                break;

            case GUIDEDREADING:
                res = "launchGuidedReading";
                break;

            case IMAGEFULLSCREEN:
                res = "imageFullscreen";
                break;

            case KARAOKE:
                // The label describes the read-aloud behavior rather than echoing the constant
                // name, so KARAOKE prints as "playReadAloud".
                res = "playReadAloud";
                break;

            case LINK:
                res = "openLink";
                break;

            case PODCAST:
                res = "listenAudio";
                break;

            case READ:
                res = "readPage";
                break;

            case REMOVENOTE:
                res = "removeNote";
                break;

            case REMOVEBOOKMARK:
                res = "removeBookmark";
                break;

            case KIOSKBUYCOMPLETED:
                res = "buy";
                break;

            case KIOSKBUYCANCELED:
                res = "cancelBuy";
                break;

            case KIOSKDOWNLOADISSUE:
                res = "download";
                break;
            case KIOSKLAUNCHAPP:
                res = "launchApp";
                break;

            case KIOSKREADISSUE:
                // The kiosk "read" label is separate from "readPage", the label of READ, so
                // opening an issue from the kiosk and turning a page stay distinguishable as
                // strings.
                res = "read";
                break;

            case KIOSKREMOVEISSUE:
                res = "remove";
                break;

            case KIOSKUSERLOGIN:
                res = "login";
                break;

            case KIOSKUSERLOGOUT:
                res = "logout";
                break;

            case SHOWNOTESANDBOOKMARKS:
                res = "showNotesAndBookmarks";
                break;

            case SHOWHELP:
                res = "showHelp";
                break;

            case SHOWSETTIGNS:
                res = "showSettings";
                break;

            case SEARCHINCONTENT:
                res = "searchInContent";
                break;

            case GOTOSUMMARY:
                res = "goToSummary";
                break;
                
            case SHOWALLPAGES:
                res = "showAllPages";
                break;
                
            case SHOWTOC:
                res = "showTOC";
                break;
                
            case SLIDESHOWFULLSCREEN:
                res = "slideshowFullscreen";
                break;
                
            case SLIDESHOWSCROLL:
                res = "slideshowScroll";
                break;

            case STARTSESSION:
                res = "startReading";
                break;

            case SUBLAYOUT:
                res = "displaySubLayout";
                break;

            case STOPSESSION:
                res = "stopReading";
                break;

            case VIDEO:
                res = "watchVideo";
                break;

        }

        // No branch throws or returns early, so this single return hands back either the matched
        // label or the fallback.
        return res;
    }
}
