// Stand-in for Atlassian ActiveObjects (the plug-in's host): hands on to the served ActiveObjects ORM over an
// in-memory HSQLDB, with Jira's table and column naming (AO_<hash>_TABLE_NAME, COLUMN_NAME).
package jira.standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.HSQLDatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.hsqldb.jdbc.JDBCDataSource;

public class AoStore implements ActiveObjects {
    private static final AtomicInteger DATABASES = new AtomicInteger();
    private final EntityManager entityManager;
    private final JDBCDataSource dataSource;
    private final String tablePrefix;
    private ModelVersion modelVersion = ModelVersion.initial();

    public AoStore(String pluginKey) {
        dataSource = new JDBCDataSource();
        dataSource.setUrl("jdbc:hsqldb:mem:jira" + DATABASES.incrementAndGet() + ";sql.syntax_pgs=false");
        dataSource.setUser("SA");
        dataSource.setPassword("");
        tablePrefix = "AO_" + DigestUtils.md5Hex(pluginKey).substring(0, 6).toUpperCase() + "_";
        DisposableDataSource disposable = (DisposableDataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DisposableDataSource.class}, (proxy, method, args) ->
                        "dispose".equals(method.getName()) ? null : method.invoke(dataSource, args));
        NameConverters converters = new NameConverters() {
            private final TableNameConverter tables = new AtlassianTableNameConverter(name -> tablePrefix + name);
            private final FieldNameConverter fields = new AtlassianFieldNameConverter();

            public TableNameConverter getTableNameConverter() { return tables; }
            public FieldNameConverter getFieldNameConverter() { return fields; }
            public SequenceNameConverter getSequenceNameConverter() { return new AtlassianSequenceNameConverter(); }
            public TriggerNameConverter getTriggerNameConverter() { return new AtlassianTriggerNameConverter(); }
            public IndexNameConverter getIndexNameConverter() { return new AtlassianIndexNameConverter(); }
            public UniqueNameConverter getUniqueNameConverter() { return new AtlassianUniqueNameConverter(); }
        };
        entityManager = new EntityManager(new HSQLDatabaseProvider(disposable), new EntityManagerConfiguration() {
            public boolean useWeakCache() { return false; }
            public NameConverters getNameConverters() { return converters; }
            public SchemaConfiguration getSchemaConfiguration() { return new DefaultSchemaConfiguration(); }
            public EntityInfoResolverFactory getEntityInfoResolverFactory() { return new SimpleEntityInfoResolverFactory(); }
        });
    }

    /** The JDBC data source behind the entities: the same database the host's own tables may live in. */
    public DataSource getDataSource() {
        return dataSource;
    }

    /** The version of the plug-in's data model, as its last upgrade task left it. */
    public synchronized ModelVersion getModelVersion() {
        return modelVersion;
    }

    public synchronized void setModelVersion(ModelVersion modelVersion) {
        this.modelVersion = modelVersion;
    }

    /** As ActiveObjects does when the plug-in starts: runs, oldest first, the upgrade tasks newer than the data model. */
    public synchronized void upgrade(List<ActiveObjectsUpgradeTask> tasks) {
        tasks.stream().sorted(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion)).forEach(task -> {
            if (modelVersion.isOlderThan(task.getModelVersion())) {
                task.upgrade(modelVersion, this);
                modelVersion = task.getModelVersion();
            }
        });
    }

    private interface SqlCall<T> {
        T call() throws SQLException;
    }

    private static <T> T sql(SqlCall<T> call) {
        try {
            return call.call();
        } catch (SQLException e) {
            // SQL failures come out as IllegalStateException here, whereas ActiveObjects throws
            // its ActiveObjectsSqlException, so code catching that type catches nothing from this
            // stub.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        sql(() -> {
            entityManager.migrate(entities);
            return null;
        });
    }

    @Override
    public void flushAll() {
        entityManager.flushAll();
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return sql(() -> entityManager.get(type, key));
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return sql(() -> entityManager.create(type, params));
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        return sql(() -> entityManager.create(type, params));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        sql(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return sql(() -> entityManager.deleteWithSQL(type, criteria, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return sql(() -> entityManager.find(type));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return sql(() -> entityManager.find(type, criteria, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return sql(() -> entityManager.find(type, query));
    }

}
