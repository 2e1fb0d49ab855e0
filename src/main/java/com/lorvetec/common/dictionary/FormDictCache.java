/*
 * A dictionary cache fixed to the name FORM, which is DictManager's default source name.
 */
package com.lorvetec.common.dictionary;

public class FormDictCache extends DictCache {

    public FormDictCache() {
        super("FORM");
    }
}
