package com.PriraDex;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sun.mail.util.MailSSLSocketFactory;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.FolderClosedException;
import javax.mail.search.FlagTerm;

import model.MailCard;

class MailSyncer {
    public Message[] messages = null;
    public Message[] recentMessages = null;
    public Folder folder;
    public Store store;
    private int messageCount = 0;
    private int retryCount = 0;
    private int startIndex = 0;
    private boolean changed, useInbox = true, imagePermission;
    private File cacheDir;
    private String prefsName, unreadKey;
    private String[] spamSenders;

    public MailSyncer() {
    }

    private void startWorker(List<MailCard> cards) {
        // The flag is raised before the thread starts. Clearing it elsewhere makes the worker
        // close the connection and stop.
        GlobalClass.setLoadingContents(true);
        new Thread(() -> {
            loadContents(cards);
        }).start();
    }

    private void loadContents(List<MailCard> cards) {
        String contentOfEmail = null, typesOfContent = null;
        int counter = 0;
        // An interrupted wait starts over
        while (true) {
            try {
                TimeUnit.MILLISECONDS.sleep(500);
                break;
            } catch (InterruptedException ignored) {
            }
        }
        // Loading may be cancelled during the wait. In that case the connection is closed and no
        // card changes.
        if (!GlobalClass.isLoadingContents()) {
            try {
                if (folder.isOpen())
                    folder.close(true);
                if (store.isConnected())
                    store.close();
            } catch (MessagingException ignored) {
            }
            return;
        }
        int index = messageCount - 1;
        // This reads messageCount, startIndex and useInbox as syncMail left them, so those fields
        // must not change between startWorker and the end of this loop.
        for (int mailNo = index; mailNo >= startIndex; mailNo--) {
            Message message;
            if (useInbox)
                message = messages[mailNo];
            else
                message = recentMessages[mailNo];
            try {
                typesOfContent = message.getContentType().toLowerCase(Locale.ROOT);
                contentOfEmail = ContentParser.parse(message, cacheDir, imagePermission)[0];
                if (message.isSet(Flags.Flag.SEEN))
                    if (useInbox)
                        message.setFlag(Flags.Flag.SEEN, false);
            } catch (Exception e) {
                try {
                    // Reopen the folder if it was closed and read the message again
                    if (!folder.isOpen()) {
                        folder.open(2);
                        messages = folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
                        if (useInbox)
                            message = messages[mailNo];
                        else
                            message = recentMessages[mailNo];
                        typesOfContent = message.getContentType().toLowerCase(Locale.ROOT);
                        contentOfEmail = ContentParser.parse(message, cacheDir, imagePermission)[0];
                        if (message.isSet(Flags.Flag.SEEN))
                            if (useInbox)
                                message.setFlag(Flags.Flag.SEEN, false);
                    }
                } catch (Exception ignored) {
                    try {
                        if (folder.isOpen())
                            folder.close(false);
                        if (store.isConnected())
                            store.close();
                    } catch (MessagingException ignored1) {
                    }
                }
            }
            try {
                // Cards come in pairs, one pair per message. Index 2k holds the sender card and
                // index 2k+1 holds the subject card with the message number. The loop runs newest
                // first, so counter k matches mailNo = messageCount - 1 - k. With 30 messages,
                // mailNo 29 fills index 1 and mailNo 28 fills index 3. Title, date, number and
                // both flags are copied over; only the content and type are filled in.
                cards.set(counter * 2 + 1, new MailCard(cards.get(counter * 2 + 1).getText(), cards.get(counter * 2 + 1).getDate(), 1, cards.get(counter * 2 + 1).getMessageNumber(), contentOfEmail, typesOfContent, cards.get(counter * 2 + 1).isRead(), cards.get(counter * 2 + 1).isDeleted()));
            } catch (Exception ignored) {
            }
            counter++;
            // Cards are published again after each message, so earlier ones appear before the rest
            // have loaded. Once loading is cancelled the loop stops, and the connection is closed
            // below.
            if (GlobalClass.isLoadingContents())
                GlobalClass.setMessages(cards);
            else
                break;
        }
        try {
            if (folder.isOpen())
                folder.close(true);
            if (store.isConnected())
                store.close();
        } catch (MessagingException e) {
        }
    }

    public void syncMail(Context context) throws Exception {
        try {
            List<MailCard> list;
            boolean readOnly, deleteImmediately;
            cacheDir = context.getCacheDir();
            String currentAccount = GlobalClass.getLoginKey();
            if (currentAccount != null) {
                String mode = GlobalClass.getFolderName();
                String folderName = "INBOX";
                if (mode.equals("SpamCleaner")) {
                    folderName = "SpamCleaner";
                }
                SharedPreferences loginPrefs = context.getSharedPreferences("Login_1", Context.MODE_PRIVATE);
                // Image permission is always read from Login_1, whichever account is current.
                imagePermission = loginPrefs.getBoolean("image_permission", false);
                // An account name other than Login_1 to Login_4 leaves prefsName and unreadKey as
                // an earlier call set them.
                switch (currentAccount) {
                    case "Login_1":
                        prefsName = "place1";
                        unreadKey = "unread_msg1";
                        break;
                    case "Login_2":
                        prefsName = "place2";
                        unreadKey = "unread_msg2";
                        break;
                    case "Login_3":
                        prefsName = "place3";
                        unreadKey = "unread_msg3";
                        break;
                    case "Login_4":
                        prefsName = "place4";
                        unreadKey = "unread_msg4";
                        break;
                }
                // Register the content handlers used to read message bodies
                MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
                mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
                mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
                mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
                mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
                mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
                // The map is installed as the default before any message body is read, so reads
                // here and in the worker thread find these handlers.
                CommandMap.setDefaultCommandMap(mc);
                SharedPreferences loginPref = context.getSharedPreferences(currentAccount, Context.MODE_PRIVATE);
                SharedPreferences placePrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                // The stored user name and password go through cipher.decrypt before every use.
                // Host and port are used as stored.
                final String userName = loginPref.getString("n2", ""), password = loginPref.getString("n3", ""), host = loginPref.getString("n4", "");
                final StringCipher cipher = new StringCipher();
                String s = loginPref.getString("n5", "");
                int port = 0;
                // A missing or non-numeric port leaves port at 0.
                try {
                    port = Integer.parseInt(s);
                } catch (Exception ignored) {
                }
                Properties props = new Properties();
                MailSSLSocketFactory socketFactory;
                try {
                    socketFactory = new MailSSLSocketFactory();
                    props.put("mail.imaps.ssl.enable", "true");
                    props.put("mail.imaps.ssl.checkserveridentity", "true");
                    props.put("mail.imaps.ssl.socketFactory", socketFactory);
                    props.put("mail.imaps.connectiontimeout", "10000");
                    props.put("mail.imaps.ssl.protocols", "TLSv1.1 TLSv1.2");
                    props.setProperty("mail.imap.partialfetch", "false");
                    // Reading a body leaves its \Seen flag as it was; only the reader's marks set it
                    props.put("mail.imaps.peek", "true");
                    Session session = Session.getInstance(props, new Authenticator() {
                        @Override
                        public PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(cipher.decrypt(userName), cipher.decrypt(password));
                        }
                    });
                    store = session.getStore("imaps");
                    store.connect(host, port, cipher.decrypt(userName), cipher.decrypt(password));
                } catch (MessagingException e) {
                }
                // Second attempt with a plain session
                if (!store.isConnected()) {
                    // The first attempt's properties are discarded. This session has no
                    // Authenticator, uses the default socket factory, and has a 5 second connect
                    // timeout instead of 10.
                    props = new Properties();
                    props.put("mail.transport.protocol", "imaps");
                    props.put("mail.imaps.ssl.checkserveridentity", "true");
                    props.put("mail.imaps.ssl.protocols", "TLSv1.1 TLSv1.2");
                    props.put("mail.imaps.connectiontimeout", "5000");
                    props.put("mail.imaps.peek", "true");
                    Session s2 = Session.getInstance(props);
                    store = s2.getStore("imaps");
                    store.connect(host, port, cipher.decrypt(userName), cipher.decrypt(password));
                }
                folder = store.getFolder(folderName);
                // If opening by name fails, every folder is listed, and the first one whose getName()
                // equals folderName is opened by its toString(). If none matches, the folder stays
                // unopened.
                try {
                    if (!folder.isOpen())
                        folder.open(2);
                } catch (MessagingException e) {
                    e.printStackTrace();
                    Folder[] folders = store.getDefaultFolder().list("*");
                    for (Folder f : folders) {
                        String n = f.getName();
                        if (n.equals(folderName)) {
                            folder = store.getFolder(f.toString());
                            folder.open(2);
                            break;
                        }
                    }
                }
                // The spam folder is created at the top level first. If that create fails,
                // INBOX.SpamCleaner is tried instead.
                Folder spam = store.getFolder("SpamCleaner");
                if (!spam.exists()) {
                    if (spam.create(1)) {
                        spam.setSubscribed(true);
                    } else {
                        spam = store.getFolder("INBOX.SpamCleaner");
                        if (!spam.exists()) {
                            if (spam.create(1)) {
                                spam.setSubscribed(true);
                            }
                        }
                    }
                }
                // In spam mode the SpamCleaner folder itself is read.
                deleteImmediately = mode.equals("SpamCleaner");
                String folderMode = GlobalClass.getMessageFilter();
                // readOnly only chooses which list is used. When it is false (spam mode or the
                // all_msg filter), recentMessages comes from getMessages(). Otherwise messages comes from the
                // folder search below.
                readOnly = !deleteImmediately && !folderMode.equals("all_msg");
                if (!readOnly) {
                    recentMessages = folder.getMessages();
                    messageCount = recentMessages.length;
                    if (recentMessages.length > 0) {
                        // Number of messages to show: 20, 40 or 100 by load level, all at level 3
                        if (recentMessages.length <= 20) {
                            startIndex = 0;
                            GlobalClass.setDisplayCount(messageCount);
                        } else {
                            startIndex = recentMessages.length - 20;
                            GlobalClass.setDisplayCount(20);
                        }
                        // The later level checks overwrite the default window set above. With 150
                        // messages, level 0 gives startIndex 130 and 20 shown. Level 1 gives 110
                        // and 40, level 2 gives 50 and 100, and level 3 gives 0 and 150. At level
                        // 3 with 100 or fewer messages, the default 20-message window stays in
                        // place.
                        if (GlobalClass.getLoadLevel() == 1) {
                            if (recentMessages.length <= 40) {
                                startIndex = 0;
                                GlobalClass.setDisplayCount(messageCount);
                            } else {
                                startIndex = recentMessages.length - 40;
                                GlobalClass.setDisplayCount(40);
                            }
                        }
                        if (GlobalClass.getLoadLevel() == 2) {
                            if (recentMessages.length <= 100) {
                                startIndex = 0;
                                GlobalClass.setDisplayCount(messageCount);
                            } else {
                                startIndex = recentMessages.length - 100;
                                GlobalClass.setDisplayCount(100);
                            }
                        }
                        if (GlobalClass.getLoadLevel() == 3) {
                            if (recentMessages.length > 100) {
                                startIndex = 0;
                                GlobalClass.setDisplayCount(messageCount);
                            }
                        }
                        // size decides whether the folder is closed with close(true) or close(false) when
                        // this sync ends early below.
                        int size = 0;
                        // Move the messages marked for deletion to the spam folder
                        if (GlobalClass.getAction() == 1) {
                            // changed is set after messages were moved, so the list is read again
                            // instead of reused.
                            if (recentMessages == null || changed)
                                recentMessages = folder.getMessages();
                            List<MailCard> pending = GlobalClass.getMessages();
                            if (recentMessages.length != 0) {
                                String uid;
                                int last = recentMessages.length - 1;
                                for (int chk = last; chk >= 0; chk--) {
                                    Message message = recentMessages[chk];
                                    uid = String.valueOf(message.getMessageNumber());
                                    // Pending changes are stored in pairs, and only the second
                                    // card of each pair (index i + 1) carries the message number
                                    // compared here. The first match ends the scan, so a message
                                    // listed twice is handled once.
                                    for (int i = 0; i < pending.size(); i += 2)
                                        if (uid.equals(pending.get(i + 1).getMessageNumber())) {
                                            boolean deleted = pending.get(i + 1).isDeleted();
                                            try {
                                                if (deleted) {
                                                    // The copy to the spam folder runs before the flag
                                                    // is set on the original. Each moved message adds 1
                                                    // to size.
                                                    folder.copyMessages(new Message[]{message}, spam);
                                                    message.setFlag(Flags.Flag.DELETED, deleted);
                                                    size++;
                                                }
                                            } catch (FolderClosedException ignored) {
                                                if (!folder.isOpen()) {
                                                    folder.open(2);
                                                    recentMessages = folder.getMessages();
                                                    folder.copyMessages(new Message[]{message}, spam);
                                                    message.setFlag(Flags.Flag.DELETED, deleted);
                                                }
                                            }
                                            break;
                                        }
                                }
                            }
                        }
                        // Unless the action is 3 or continueSync is 1, the sync ends here. The
                        // folder is closed with close(true) only if something was moved, and the cards
                        // and both counts are cleared.
                        if (GlobalClass.getAction() != 3)
                            if (GlobalClass.getContinueSync() != 1) {
                                if (size > 0) {
                                    if (folder.isOpen())
                                        folder.close(true);
                                } else {
                                    if (folder.isOpen())
                                        folder.close(false);
                                }
                                if (store.isConnected())
                                    store.close();
                                GlobalClass.setMessages(null);
                                GlobalClass.setMovedCount(0);
                                GlobalClass.setUnreadCount(0);
                                return;
                            }
                        list = new ArrayList<>();
                        int j;
                        String sendInfo = null, subject = null, dates = null;
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                        int last = messageCount - 1;
                        // The list is built newest first, from messageCount - 1 down to
                        // startIndex, with two cards per message. The worker's counter * 2 + 1
                        // indexing depends on exactly this order.
                        for (j = last; j >= startIndex; j--) {
                            Message message = recentMessages[j];
                            try {
                                sendInfo = ((InternetAddress) message.getFrom()[0]).getAddress();
                            } catch (Exception ignored) {
                            }
                            try {
                                subject = message.getSubject();
                            } catch (Exception ignored) {
                            }
                            try {
                                Date sent = message.getReceivedDate();
                                dates = simpleDateFormat.format(sent);
                            } catch (Exception ignored) {
                            }
                            String mno = String.valueOf(message.getMessageNumber());
                            list.add(new MailCard(sendInfo, null, 0, null, null, null, false, false));
                            list.add(new MailCard(subject, dates, 1, mno, null, null, false, false));
                        }
                        GlobalClass.setMessages(list);
                        // This must be set before startWorker, because the worker chooses between
                        // recentMessages and messages with it.
                        useInbox = false;
                        // The worker reads through the open folder and closes it when done, so the
                        // connection is closed here only when no worker starts.
                        if (GlobalClass.getContentState() != 0) {
                            if (GlobalClass.getContinueSync() != 1) {
                                if (folder.isOpen())
                                    folder.close(false);
                                if (store.isConnected())
                                    store.close();
                                GlobalClass.setAction(5);
                                return;
                            }
                        }
                        // The content state is reset before the worker starts. A later sync with a
                        // nonzero state returns before starting another worker.
                        GlobalClass.setContentState(0);
                        startWorker(list);
                        GlobalClass.setAction(5);
                        return;
                    }
                    if (folder.isOpen())
                        folder.close(false);
                    if (store.isConnected())
                        store.close();
                    GlobalClass.setMessages(null);
                    GlobalClass.setMovedCount(0);
                    GlobalClass.setUnreadCount(0);
                    return;
                }
                messages = folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
                messageCount = messages.length;
                if (messages.length > 0) {
                    // Number of messages to show: 20, 40 or 100 by load level, all at level 3
                    if (messages.length <= 20) {
                        startIndex = 0;
                        GlobalClass.setDisplayCount(messageCount);
                    } else {
                        startIndex = messages.length - 20;
                        GlobalClass.setDisplayCount(20);
                    }
                    // This follows the same window rules as the recentMessages branch. The default
                    // comes first and each matching level overwrites it.
                    if (GlobalClass.getLoadLevel() == 1) {
                        if (messages.length <= 40) {
                            startIndex = 0;
                            GlobalClass.setDisplayCount(messageCount);
                        } else {
                            startIndex = messages.length - 40;
                            GlobalClass.setDisplayCount(40);
                        }
                    }
                    if (GlobalClass.getLoadLevel() == 2) {
                        if (messages.length <= 100) {
                            startIndex = 0;
                            GlobalClass.setDisplayCount(messageCount);
                        } else {
                            startIndex = messages.length - 100;
                            GlobalClass.setDisplayCount(100);
                        }
                    }
                    if (GlobalClass.getLoadLevel() == 3) {
                        if (messages.length > 100) {
                            startIndex = 0;
                            GlobalClass.setDisplayCount(messageCount);
                        }
                    }
                    if (GlobalClass.getAction() == 2 || GlobalClass.getAction() == 0) {
                        // Move messages from the listed spam senders to the spam folder
                        if (messageCount != 0) {
                            // The spam list is a JSON array of strings kept in the account's place
                            // preferences. It is reversed and then walked from its end, so senders
                            // are checked in stored order: [a, b, c] is checked a, then b, then c.
                            String spamList = placePrefs.getString("spam_list", null);
                            int senderCount;
                            if (spamList != null) {
                                Type type = new TypeToken<ArrayList<String>>() {
                                }.getType();
                                try {
                                    ArrayList<String> senders = new Gson().fromJson(spamList, type);
                                    Collections.reverse(senders);
                                    spamSenders = senders.toArray(new String[0]);
                                } catch (JsonSyntaxException ignored) {
                                }
                                senderCount = spamSenders.length;
                            } else {
                                senderCount = 0;
                            }
                            int moved = 0;
                            // Only messages inside the display window, from startIndex up, are
                            // checked against the spam senders.
                            for (int j = messageCount - 1; j >= startIndex; j--) {
                                for (int idx = senderCount - 1; idx >= 0; idx--) {
                                    Message message = messages[j];
                                    // This is a substring test on the joined From string, so a
                                    // list entry matches any sender address that contains it.
                                    if (!InternetAddress.toString(message.getFrom()).contains(spamSenders[idx]))
                                        continue;
                                    try {
                                        if (!message.isSet(Flags.Flag.SEEN))
                                            message.setFlag(Flags.Flag.SEEN, true);
                                        folder.copyMessages(new Message[]{message}, spam);
                                        message.setFlag(Flags.Flag.DELETED, true);
                                    } catch (FolderClosedException ignored) {
                                        if (!folder.isOpen()) {
                                            folder.open(2);
                                            messages = folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
                                            folder.copyMessages(new Message[]{message}, spam);
                                            message.setFlag(Flags.Flag.DELETED, true);
                                        }
                                    }
                                    // The sender loop breaks after the first match, so moved
                                    // counts messages and not matching senders.
                                    moved++;
                                    break;
                                }
                            }
                            // changed makes the later steps search the folder again instead of
                            // reusing the messages array.
                            if (moved > 0) {
                                GlobalClass.setMovedCount(moved);
                                folder.expunge();
                                changed = true;
                                Thread.sleep(100);
                            } else {
                                GlobalClass.setMovedCount(0);
                            }
                        }
                        // Action 2 leaves the connection open and hands over with sync state 3.
                        // Action 0 stores the unread count and closes.
                        if (GlobalClass.getAction() == 2) {
                            GlobalClass.setAction(3);
                        } else {
                            int unreadCount = folder.getUnreadMessageCount();
                            GlobalClass.setUnreadCount(unreadCount);
                            // Unread counts for every account are stored in the Login_1
                            // preferences, each under its own account's unreadKey.
                            loginPrefs.edit().putInt(unreadKey, unreadCount).apply();
                            if (folder.isOpen())
                                folder.close(true);
                            if (store.isConnected())
                                store.close();
                        }
                    }
                    // Apply the pending read and delete changes
                    if (GlobalClass.getAction() == 1 || GlobalClass.getContinueSync() == 1) {
                        if (messages == null || changed)
                            messages = folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
                        List<MailCard> pending = GlobalClass.getMessages();
                        int size = 0;
                        if (messages.length != 0) {
                            String uid;
                            int last = messages.length - 1;
                            for (int chk = last; chk >= 0; chk--) {
                                Message message = messages[chk];
                                uid = String.valueOf(message.getMessageNumber());
                                for (int i = 0; i < pending.size(); i += 2)
                                    if (uid.equals(pending.get(i + 1).getMessageNumber())) {
                                        // One matching change can add up to 2 to size, one for the
                                        // flag and one for the move. Any size above 0 stores a
                                        // fresh unread count.
                                        boolean read = pending.get(i + 1).isRead();
                                        boolean deleted = pending.get(i + 1).isDeleted();
                                        try {
                                            if (read) {
                                                size++;
                                                message.setFlag(Flags.Flag.SEEN, read);
                                            }
                                            if (deleted) {
                                                size++;
                                                folder.copyMessages(new Message[]{message}, spam);
                                                message.setFlag(Flags.Flag.DELETED, deleted);
                                            }
                                        } catch (FolderClosedException ignored) {
                                            if (!folder.isOpen()) {
                                                folder.open(2);
                                                messages = folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
                                                message.setFlag(Flags.Flag.SEEN, read);
                                                if (deleted) {
                                                    folder.copyMessages(new Message[]{message}, spam);
                                                    message.setFlag(Flags.Flag.DELETED, deleted);
                                                }
                                            }
                                        }
                                        break;
                                    }
                            }
                            changed = true;
                        }
                        // Pending changes are cleared whether or not any of them matched a
                        // message.
                        GlobalClass.setMessages(null);
                        GlobalClass.setAction(0);
                        if (size > 0) {
                            int unreadCount = folder.getUnreadMessageCount();
                            loginPrefs.edit().putInt(unreadKey, unreadCount).apply();
                            GlobalClass.setUnreadCount(unreadCount);
                            if (GlobalClass.getContinueSync() == 1) {
                                GlobalClass.setAction(3);
                            } else {
                                if (folder.isOpen())
                                    folder.close(true);
                                if (store.isConnected())
                                    store.close();
                            }
                        } else if (GlobalClass.getContinueSync() != 1) {
                            if (folder.isOpen())
                                folder.close(false);
                            if (store.isConnected())
                                store.close();
                        }
                    }
                    // Only action 3 or a continued sync goes on to rebuild the card list.
                    if (GlobalClass.getAction() != 3 && GlobalClass.getContinueSync() != 1)
                        return;
                    if (messages == null || changed)
                        messages = folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
                    messageCount = messages.length;
                    int j;
                    String senderInfo = null, subjects = null, dates = null;
                    list = new ArrayList<>();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                    int last = messageCount - 1;
                    for (j = last; j >= startIndex; j--) {
                        Message message = messages[j];
                        try {
                            senderInfo = ((InternetAddress) message.getFrom()[0]).getAddress();
                        } catch (Exception ignored) {
                        }
                        try {
                            subjects = message.getSubject();
                        } catch (Exception ignored) {
                        }
                        try {
                            Date sent = message.getReceivedDate();
                            dates = simpleDateFormat.format(sent);
                        } catch (Exception ignored) {
                        }
                        String mno = String.valueOf(message.getMessageNumber());
                        list.add(new MailCard(senderInfo, null, 0, null, null, null, false, false));
                        list.add(new MailCard(subjects, dates, 1, mno, null, null, false, false));
                    }
                    GlobalClass.setAction(0);
                    // An empty result clears the cards and stores an unread count of 0.
                    if (messages.length <= 0) {
                        GlobalClass.setMessages(null);
                        loginPrefs.edit().putInt(unreadKey, 0).apply();
                        GlobalClass.setUnreadCount(0);
                        return;
                    }
                    GlobalClass.setMessages(list);
                    int unreadCount = folder.getUnreadMessageCount();
                    loginPrefs.edit().putInt(unreadKey, unreadCount).apply();
                    GlobalClass.setUnreadCount(unreadCount);
                    // This must be set before startWorker, so the worker reads from messages and
                    // not recentMessages.
                    useInbox = true;
                    // The worker starts only when the content state is 0 or the sync continues.
                    // The content state is then reset to 0.
                    if (GlobalClass.getContentState() != 0) {
                        if (GlobalClass.getContinueSync() != 1) {
                            return;
                        }
                    }
                    GlobalClass.setContentState(0);
                    startWorker(list);
                    return;
                }
                if (folder.isOpen())
                    folder.close(false);
                if (store.isConnected())
                    store.close();
                GlobalClass.setMessages(null);
                GlobalClass.setMovedCount(0);
                GlobalClass.setUnreadCount(0);
                loginPrefs.edit().putInt(unreadKey, 0).apply();
            }
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            // retryCount is only ever incremented, so only the first failure on this instance
            // leads to a retry.
            retryCount++;
            if (folder != null)
                if (folder.isOpen())
                    folder.close(false);
            if (store != null)
                if (store.isConnected())
                    store.close();
            // Login and connection failures stop here with no retry. A non-null message is kept
            // for display in either case.
            if (errorMessage != null) {
                GlobalClass.setConnectionError(e.getMessage());
                if (errorMessage.startsWith("[AUTHENTICATIONFAILED] Authentication failed") || errorMessage.startsWith("Couldn't connect to host") || errorMessage.startsWith("failed to connect, no password specified"))
                    return;
            }
            // Retry once after a short delay
            Thread.sleep(1000);
            // The retry runs the whole sync again, and an exception thrown by it leaves this
            // method.
            if (retryCount == 1)
                syncMail(context);
        }
    }
}
