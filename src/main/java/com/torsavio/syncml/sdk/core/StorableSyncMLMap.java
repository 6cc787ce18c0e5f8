/*
 * Saves and restores a SyncMLMap through a data stream. The layout is an item count, the map's
 * source and target, then one source/target pair per map item. readExternal must consume the
 * fields in exactly the order writeExternal writes them, and it replaces the held map with a
 * freshly built one.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.Storable;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;

final class StorableSyncMLMap implements Storable {

    private SyncMLMap map;

    public StorableSyncMLMap(SyncMLMap map) {
        this.map = map;
    }

    public void writeExternal(DataOutput stream) throws SettingsStorageException {
        try {
            // The count goes first so the reader knows how many pairs follow.
            stream.writeInt(map.getElements().size());
            stream.writeUTF(map.getSource());
            stream.writeUTF(map.getTarget());
            for(Enumeration e = map.getElements().elements(); e.hasMoreElements();) {
                SyncMLMapItem address = (SyncMLMapItem) e.nextElement();
                stream.writeUTF(address.getSource());
                stream.writeUTF(address.getTarget());
            }
        }
        catch (IOException e) {
            throw new SettingsStorageException("IO error", e);
        }
    }

    public void readExternal(DataInput stream) throws SettingsStorageException {
        try {
            // A new map is built instead of clearing the old one, so a map returned earlier by
            // getValue keeps its contents.
            map = new SyncMLMap();
            int count = stream.readInt();

            map.setSource(stream.readUTF());
            map.setTarget(stream.readUTF());

            for(int i = 0; i < count; i++) {
                 SyncMLMapItem address = new SyncMLMapItem();
                 address.setSource(stream.readUTF());
                 address.setTarget(stream.readUTF());
                 map.addElement(address);
            }
        }
        catch (IOException e) {
            throw new SettingsStorageException("IO error", e);
        }
    }

    public Storable getCopy() {
        // The copy wraps the same map object, so a change made through either wrapper is seen by
        // both.
        return new StorableSyncMLMap(map);
    }

    public SyncMLMap getValue() {
        return map;
    }
}
