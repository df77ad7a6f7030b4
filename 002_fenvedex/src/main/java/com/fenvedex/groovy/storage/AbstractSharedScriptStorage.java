/*
 * Stores shared scripts as Active Objects entities looked up by name, and keeps the full
 * ID-ordered list in one cache entry that loads itself from the database on a miss.
 * getSharedScripts and getRawSharedScripts read through that cache, while getSharedScriptsFromDB
 * and getSharedScript query the database directly. saveSharedScript and deleteSharedScript change
 * the database first and then clear the cache, so the next cached read reloads the list.
 * Subclasses supply only the plugin key, which goes into the cache name.
 */
package com.fenvedex.groovy.storage;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.fenvedex.groovy.models.SharedScriptModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class AbstractSharedScriptStorage implements SharedScriptStorage {
    private final ActiveObjects ao;
    private final Cache<String, List<SharedScript>> cache;

    public AbstractSharedScriptStorage(ActiveObjects ao, CacheManager cacheManager) {
        this.ao = ao;

        // The loader ignores its key and always returns the whole table, so only the single key
        // "sharedScripts" is ever used and one entry is enough. Entries expire five minutes after
        // being written, and the plugin key keeps each subclass's cache apart.
        this.cache = cacheManager.getCache("com.fenvedex." + getPluginKey() + ".storage.SharedScriptStorage",
                key -> getRawSharedScriptsFromDB(),
                new CacheSettingsBuilder().replicateViaInvalidation().replicateSynchronously().flushable().remote()
                        .expireAfterWrite(5, TimeUnit.MINUTES)
                        .maxEntries(1).build());
    }

    @Override
    public List<SharedScriptModel> getSharedScripts() {
        // A null cached list becomes an empty list. Otherwise each entity is converted to a
        // SharedScriptModel in the same ID order.
        return Optional.ofNullable(getRawSharedScripts()).map(scripts -> scripts.stream()
                .map(SharedScriptModel::from).collect(Collectors.toList())).orElse(Collections.emptyList());
    }

    protected abstract String getPluginKey();

    @Override
    public void saveSharedScript(String name, String code, String description, Date modified) {
        // Null code is stored as an empty string, so the hash below is taken over name + "" and
        // not over the text "null".
        if (code == null) {
            code = "";
        }
        SharedScript existing = getSharedScript(name);

        if (existing != null) {
            // A caller-supplied modified date always wins. Without one, the timestamp moves to now
            // only when the description or code actually differs, so saving identical content
            // keeps the old date.
            if (modified != null) {
                existing.setModified(modified);
            } else {
                if (!Objects.equals(existing.getDescription(), description)
                        || !Objects.equals(existing.getScript(), code)) {
                    existing.setModified(new Date());
                }
            }

            existing.setDescription(description);
            existing.setScript(code);
            // The hash covers the name and code joined with no separator. For example, name "a"
            // and code "bc" hash the string "abc", the same as name "ab" and code "c".
            existing.setMD5(DigestUtils.md5Hex(name + code));
            existing.save();
        } else {
            // A new row takes the supplied date, or now when none is given, and the same name+code
            // hash as the update path.
            ao.create(SharedScript.class, new DBParam("NAME", name), new DBParam("DESCRIPTION", description),
                    new DBParam("SCRIPT", code),
                    new DBParam("MODIFIED", modified != null ? modified : new Date()),
                    new DBParam("MD5", DigestUtils.md5Hex(name + code)));
        }

        // Clearing the cache after the write makes the next getRawSharedScripts call reload from
        // the database.
        cache.removeAll();
    }

    @Override
    public List<SharedScriptModel> getSharedScriptsFromDB() {
        return getRawSharedScriptsFromDB().stream().map(SharedScriptModel::from).collect(Collectors.toList());
    }

    @Override
    public SharedScript getSharedScript(String name) {
        // Reads the database directly, bypassing the cache. If several rows share a name, only the
        // first one found is returned; none gives null.
        SharedScript[] sharedScripts = ao.find(SharedScript.class, "NAME = ?", name);
        if (sharedScripts.length == 0)
            return null;
        return sharedScripts[0];
    }

    @Override
    public void deleteSharedScript(String name) {
        // The delete removes every row with this name, and the cache is then cleared like it is
        // after a save.
        ao.deleteWithSQL(SharedScript.class, "NAME = ?", name);

        cache.removeAll();
    }

    @Override
    public List<SharedScript> getRawSharedScripts() {
        return cache.get("sharedScripts");
    }

    private List<SharedScript> getRawSharedScriptsFromDB() {
        // Ordering by ID keeps the list stable between reloads. The list from Arrays.asList is
        // fixed-size, so callers cannot add or remove items.
        SharedScript[] sharedScripts = ao.find(SharedScript.class, Query.select().order("ID"));
        return Arrays.asList(sharedScripts);
    }

}
