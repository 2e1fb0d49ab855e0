/*
 * Collects error and warning messages in one shared instance. getInstance empties both lists on
 * every call. A caller must therefore keep the returned reference between adding messages and
 * reading them, because a later getInstance call elsewhere discards them.
 */
package com.lorvetec.common.form;

import java.util.ArrayList;
import java.util.List;

public class MessageCollector {

    private static MessageCollector instance = new MessageCollector();

    /**
     * This is an inner class, so each message belongs to a collector instance. toString gives, for
     * example, "form(3):missing" for source form, code 3 and detail missing.
     */
    public class Message2 {

        private int code;
        private String source;
        private String detail;

        public String getDetail() {
            return detail;
        }

        public Message2(String source, int code, String detail) {
            super();
            this.source = source;
            this.code = code;
            this.detail = detail;
        }

        @Override
        public String toString() {
            return source + "(" + code + "):" + detail;
        }
    }

    private List<Message2> errors;
    private List<Message2> warnings;

    public MessageCollector() {
        errors = new ArrayList<>();
        warnings = new ArrayList<>();
    }

    private void clearAll() {
        errors.clear();
        warnings.clear();
    }

    public static MessageCollector getInstance() {
        instance.clearAll();
        return instance;
    }

    public void addError(String source, int code, String detail) {
        errors.add(new Message2(source, code, detail));
    }

    public void addWarning(String source, int code, String detail) {
        warnings.add(new Message2(source, code, detail));
    }

    public boolean hasMessages() {
        return (errors.size() > 0 || warnings.size() > 0);
    }

    /**
     * Returns a new list that holds all errors first, then all warnings.
     */
    public List<Message2> getAllMessages() {
        ArrayList<Message2> list = new ArrayList<Message2>();
        list.addAll(errors);
        list.addAll(warnings);
        return list;
    }

    public String getFirstDetail() {
        List<Message2> messages = getAllMessages();
        if (messages.isEmpty()) {
            return "";
        }
        // This gives the first error's detail if there is one, otherwise the first warning's, and
        // an empty string when both lists are empty.
        return messages.get(0).getDetail();
    }
}
