package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

import java.io.File;
import java.io.FileFilter;

/**
 * Helper class responsible for migrating data from older versions of the sync agent to
 * their corresponding location. Note, this class should (ideally) only run once and have
 * zero side effects outside of moving data around and making sure it exists in the right
 * location. If the class is sent an event more than once, it should be harmless.
 *
 */
public class DataMigrator extends AbstractHandler {
    
    /**
     * Names are compared exactly against files directly in the app files directory.
     */
    private static final String[] OBSOLETE_SESSION_STORE_NAMES = {
        "fm",
        "fp",
    };

    public DataMigrator() {
        // Runs on every session/resp event.
        super("sp/action/session/resp");
    }

    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        migrateSessionStore();
    }

    /**
     * Migrate any obsolete session storage that we might have to our current session storage
     * name, "session".
     */
    private void migrateSessionStore() {
        final Context androidContext = (Context) fContext.getService(Context.class.getName());
        File[] candidates = androidContext.getFilesDir().listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                for (String name : OBSOLETE_SESSION_STORE_NAMES) {
                    if (name.equals(pathname.getName())) {
                        return true;
                    }
                }
                return false;
            }
        });
        
        // Delete any obsolete session storage that we see
        //   Migrate data from the first session storage that we find
        boolean migrationDone = false;
        // The first match is renamed to "session" and every later match is deleted. listFiles
        // gives no fixed order, so which obsolete store is kept can vary. Once the old names are
        // gone, later runs find no candidates and change nothing.
        for (File file : candidates) {
            if (migrationDone) {
                fLogService.i("[DataMigrator] Deleting obsolete session storage " +
                        file.getName());
                file.delete();
            } else {
                fLogService.i("[DataMigrator] Migrating data from obsolete session storage " +
                        file.getName() + " to session");
                file.renameTo(new File(androidContext.getFilesDir(), "session"));
                migrationDone = true;
            }
        }
    }
}
