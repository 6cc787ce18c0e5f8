package com.torsavio.sync.glue.database;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

public class DatabaseFactoryService implements DatabaseFactory, BundleActivator
{
    public static final String SOURCE = "source";

    private BundleContext fContext;

    /**
     * Get the database by source.
     * @param source (i.e., "contacts")
     * @return the database, or null if none is registered for the source
     * @throws DatabaseException if there is any Database error
     * @see com.torsavio.syncml.sdk.database.DatabaseFactory#getDatabase(String)
     */
    public Database getDatabase(String source) throws DatabaseException
    {
        // A null or empty source returns null without touching the bundle context, the same result
        // as a source with no registered database.
        if (source == null || source.length() == 0)
        {
            return null;
        }

        // fContext is assigned only in start(), so this method must not run before the bundle has
        // started.
        ServiceReference[] refs = fContext.getServiceReferences(Database.class.getName());
    	// The first registered Database whose "source" property equals the argument wins; any
    	// later matches are ignored.
    	for (int i = 0; i < refs.length; ++i)
        {
        	if (source.equals(refs[i].getProperty(SOURCE)))
            {
        		Database db = (Database) refs[i].getService();
				// The database is opened with the source before it is returned, so callers receive
				// it ready to use.
				db.open(source);
                return db;
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.torsavio.dsp.framework.BundleActivator#start(com.torsavio.dsp.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        // save the bundle context
        fContext = context;
    }

    public void stop(BundleContext context) throws Exception {}
}
