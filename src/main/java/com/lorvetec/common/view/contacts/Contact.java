/*
 * Wraps a contact's name and number and derives its pinyin spelling and that spelling's first
 * character once, at construction. compareTo puts an entry whose pinyin starts with '#' after any
 * entry whose pinyin does not. Otherwise it orders by initial alone, so "li" and "liu" compare as
 * 0.
 */
package com.lorvetec.common.view.contacts;

import com.lorvetec.common.form2.PinyinHelper;

public class Contact
    implements ContactItem, Comparable<Contact> {

    private final String name;
    private final String number;
    private final String pinyin;
    private final String initial;

    Contact(String name, String number) {
        this.name = name;
        this.number = number;
        this.pinyin = PinyinHelper.toPinyin(name);
        // PinyinHelper.toPinyin must return a non-empty string here, since substring(0, 1) needs
        // at least one character.
        this.initial = pinyin.substring(0, 1);
    }

    public String getInitial() {
        return initial;
    }

    public String getName() {
        return this.name;
    }

    public String getNumber() {
        return this.number;
    }

    @Override
    public int compareTo(Contact contact) {
        if (this.pinyin.equals(contact.pinyin))
            return 0;
        boolean isContactSharp = pinyin.startsWith("#");
        boolean isContactThisSharp = contact.pinyin.startsWith("#");
        if (isContactSharp ^ isContactThisSharp)// 仅其中一个以#开头
            return isContactSharp ? 1 : -1;// #号排在最后
        return this.getInitial().compareTo(contact.getInitial());
    }
}
