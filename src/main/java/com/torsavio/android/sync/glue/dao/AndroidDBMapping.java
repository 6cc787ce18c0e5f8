/*
 * Exposes the mapping configuration an Android DAO works from: mapping items, default fields, read
 * and write accounts, size limits and per-MIME-type flags. Every getter may fail with
 * `SyncplatformServiceException`. The string constants name properties for locating the mapping
 * file and the configuration pid.
 */
package com.torsavio.android.sync.glue.dao;

import com.torsavio.android.sync.glue.dao2x.AndroidDBMappingItem2;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.syncml.sdk.database.DatabaseField;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AndroidDBMapping {

    public List<AndroidDBMappingItem2> getMappingItems() throws SyncplatformServiceException;

    public Set<DatabaseField> getDefaultDatabaseFields() throws SyncplatformServiceException;

    public boolean isUsingUtcDates() throws SyncplatformServiceException;

    /**
     * Returns an array, so several read accounts can be reported at once.
     */
    public AccountToSync[] getReadAccounts() throws SyncplatformServiceException;

    public AccountToSync[] getWriteAccounts() throws SyncplatformServiceException;

    public int getMaxItemSize() throws SyncplatformServiceException;

    public int getMaxMsgSize() throws SyncplatformServiceException;

    public int getInitialContactVersion() throws SyncplatformServiceException;

    /**
     * Keys are MIME type strings, each mapped to a `Boolean` flag.
     */
    public Map<String, Boolean> getMimeTypesComplexity() throws SyncplatformServiceException;

    /**
     * A plain literal property key, not derived from the class name.
     */
    public static final String XML_MAPPING_FILE = "xmlMappingFile";
    /**
     * Resolves to "com.torsavio.android.sync.glue.dao.AndroidDBMapping/pid", distinct from the
     * AndroidDAO pid key by prefix; renaming or moving the interface changes it.
     */
    public static final String PROPERTIES_PID = AndroidDBMapping.class.getName() + "/pid";
}
