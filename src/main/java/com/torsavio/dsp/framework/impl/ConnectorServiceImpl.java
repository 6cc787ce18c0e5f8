package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.io.Connection;
import com.torsavio.dsp.service.io.ConnectionFactory;
import com.torsavio.dsp.service.io.ConnectorService;
import com.torsavio.dsp.service.io.IOUtils;

import java.io.IOException;

/**
 * connector service implementation.
 *
 */

public class ConnectorServiceImpl implements BundleActivator, ConnectorService {
    
    /**
     * context
     *
     */
    private BundleContext fContext;

    /**
     * starts the instance.
     *
     * @param context the context
     */
    @Override
    public void start(BundleContext context) throws Exception {
        this.fContext = context;
        // Registers itself, so callers reach this instance through the ConnectorService name.
        context.registerService(ConnectorService.class.getName(), this);
    }

    /**
     * stops the instance.
     *
     * @param context the context
     */
    @Override
    public void stop(BundleContext context) throws Exception {

    }

    /**
     * opens a connection.
     *
     * @param name the name
     * @param mode
     *
     * @return the connection
     */
    @Override
    public Connection open(String name, int mode) throws IOException {
        //parse scheme
        String scheme = IOUtils.getScheme(name);
        // A name without a scheme fails with IllegalArgumentException, not IOException.
        if (scheme == null) {
            throw new IllegalArgumentException("malformed url");
        }
        //find a suitable factory
        ConnectionFactory cf = null;
        // The first factory that lists the scheme wins, in the order the registry returns them.
        ServiceReference[] refs = fContext.getServiceReferences(ConnectionFactory.class.getName());
        for (int i = 0; i < refs.length; i++) {
            if (supportsScheme(scheme, refs[i])) {
                cf = (ConnectionFactory) refs[i].getService();
                break;
            }
        }
        if (cf == null) {
            // Thrown when no registered factory lists the scheme.
            throw new IOException("unsupported scheme");
        }
        return cf.create(name, mode);
    }

    /**
     * determines if the scheme is support.
     *
     * @param scheme the scheme
     * @param ref the reference
     *
     * @return true if so
     */
    private boolean supportsScheme(String scheme, ServiceReference ref) {
        // "io.scheme" must hold a String[]; any other type throws ClassCastException. Matching is
        // exact and case-sensitive, so "HTTP" does not match "http".
        String[] schemes = (String[]) ref.getProperty("io.scheme");
        if (schemes != null) {
            for (int i = 0; i < schemes.length; i++) {
                if (scheme.equals(schemes[i])) {
                    return true;
                }
            }
        }
        return false;
    }
}
