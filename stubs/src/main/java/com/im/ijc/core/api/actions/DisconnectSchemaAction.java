/* Stand-in for the host application's disconnect schema action: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.DFSchemaProvider;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

/** Closes the schemas of the selected schema nodes. */
public final class DisconnectSchemaAction extends CookieAction {

    public static void closeSchema(DFSchemaProvider provider) {
        provider.closeSchema(DFEnvironmentRO.DEV_NULL);
    }

    @Override
    protected void performAction(Node[] nodes) {
        for (Node n : nodes) {
            SchemaProviderCookie c = n.getLookup().lookup(SchemaProviderCookie.class);
            if (c != null) {
                closeSchema(c.getSchemaProvider(false));
            }
        }
    }

    @Override
    protected boolean enable(Node[] nodes) {
        if (!super.enable(nodes)) {
            return false;
        }
        for (Node n : nodes) {
            SchemaProviderCookie c = n.getLookup().lookup(SchemaProviderCookie.class);
            if (c == null || c.getSchemaProvider(false).getState().getSchema() == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected int mode() {
        return MODE_ALL;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class<?>[]{SchemaProviderCookie.class};
    }

    @Override
    public String getName() {
        return "Disconnect";
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
