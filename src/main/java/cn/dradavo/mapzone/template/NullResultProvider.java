/*
 * Implements CacheProvider with a load that ignores both string keys, so every dictionary lookup
 * through it finds no source.
 */
package cn.dradavo.mapzone.template;

import com.lorvetec.common.cache.CacheProvider;
import com.lorvetec.common.dictionary.DictSource;

/**始终返回 null 的空实现*/
public class NullResultProvider implements CacheProvider {
    @Override
    public DictSource load(String str, String str2) {
        return null;
    }
}
