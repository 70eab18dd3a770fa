/*
 * Static store, shared by the whole process, through which the launcher, inbox, reader and
 * background sync thread pass the chosen account, folder, filter, loaded message list and the
 * sync's counters and flags. Every field is volatile, so a value written on the UI thread is
 * visible to the sync thread and the reverse. The accessors do no locking, so each call reads or
 * writes one value on its own. Nothing is persisted: values last only as long as the process, and
 * loginKey must be set before code builds a preferences name from it.
 */
package com.PriraDex;

import java.util.List;

import model.MailCard;

/**
 * State shared by the launcher, the inbox, the reader and the sync's worker thread.
 */
public class GlobalClass {
    /**
     * Name of the chosen account's preferences file, "Login_" plus the slot number; Menu_All reads
     * the slot back with substring(6).
     */
    private static volatile String loginKey;
    private static volatile String folderName;
    /**
     * Menu_All resets this to "new1" on every resume and sets "all_msg" just before opening the
     * bin.
     */
    private static volatile String messageFilter = "new1";
    /**
     * Volatile makes a newly set list reference visible to other threads; it does not cover
     * changes made to the list afterwards.
     */
    private static volatile List<MailCard> messages;
    private static volatile String openedMessageId;
    /**
     * Menu_All keeps 1 across a resume and otherwise resets it to 0; the tests set 3 together with
     * the all_msg filter.
     */
    private static volatile int action;
    private static volatile int loadLevel;
    private static volatile int continueSync;
    private static volatile int contentState;
    private static volatile boolean loadingContents;
    private static volatile boolean inboxClosed;
    private static volatile int displayCount;
    private static volatile int movedCount;
    private static volatile int unreadCount;
    /**
     * Read by the inbox tests through a toast that begins with the server's LOGIN failure text.
     */
    private static volatile String connectionError;

    public static String getLoginKey() {
        return loginKey;
    }
    public static void setLoginKey(String loginKey) {
        GlobalClass.loginKey = loginKey;
    }

    public static String getFolderName() {
        return folderName;
    }
    public static void setFolderName(String folderName) {
        GlobalClass.folderName = folderName;
    }

    public static String getMessageFilter() {
        return messageFilter;
    }
    public static void setMessageFilter(String messageFilter) {
        GlobalClass.messageFilter = messageFilter;
    }

    public static List<MailCard> getMessages() {
        return messages;
    }
    public static void setMessages(List<MailCard> messages) {
        GlobalClass.messages = messages;
    }

    public static String getOpenedMessageId() {
        return openedMessageId;
    }
    public static void setOpenedMessageId(String openedMessageId) {
        GlobalClass.openedMessageId = openedMessageId;
    }

    public static int getAction() {
        return action;
    }
    public static void setAction(int action) {
        GlobalClass.action = action;
    }

    public static int getLoadLevel() {
        return loadLevel;
    }
    public static void setLoadLevel(int loadLevel) {
        GlobalClass.loadLevel = loadLevel;
    }

    public static int getContinueSync() {
        return continueSync;
    }
    public static void setContinueSync(int continueSync) {
        GlobalClass.continueSync = continueSync;
    }

    public static int getContentState() {
        return contentState;
    }
    public static void setContentState(int contentState) {
        GlobalClass.contentState = contentState;
    }

    public static boolean isLoadingContents() {
        return loadingContents;
    }
    public static void setLoadingContents(boolean loadingContents) {
        GlobalClass.loadingContents = loadingContents;
    }

    public static void setInboxClosed(boolean inboxClosed) {
        GlobalClass.inboxClosed = inboxClosed;
    }

    public static int getDisplayCount() {
        return displayCount;
    }
    public static void setDisplayCount(int displayCount) {
        GlobalClass.displayCount = displayCount;
    }

    public static int getMovedCount() {
        return movedCount;
    }
    public static void setMovedCount(int movedCount) {
        GlobalClass.movedCount = movedCount;
    }

    public static int getUnreadCount() {
        return unreadCount;
    }
    public static void setUnreadCount(int unreadCount) {
        GlobalClass.unreadCount = unreadCount;
    }

    public static String getConnectionError() {
        return connectionError;
    }
    public static void setConnectionError(String connectionError) {
        GlobalClass.connectionError = connectionError;
    }
}
