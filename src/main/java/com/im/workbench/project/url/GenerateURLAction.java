/*
 * Context action, enabled for exactly one node carrying a DFItemCookie or a SchemaProviderCookie,
 * that gathers URL properties for that node and opens a modal dialog holding a
 * GenerateActionPanel. performAction(Node[]) creates the properties, records the selected nodes
 * and feeds them data items from the node, the active view window, a widget or the node's schema.
 * It then rejects schemas whose connection file is not in a .server folder, and properties that
 * are not shared, explaining either case in an HTML message dialog. Only when both checks pass
 * does the private performAction show the panel.
 */
package com.im.workbench.project.url;

import com.im.commons.ui.Dialogs;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DFItemCookie;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.ui.HTMLPanel;
import com.im.ijc.core.api.url.URLContentFactory;
import com.im.ijc.core.api.url.URLProperties;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

import java.awt.Dialog;
import java.util.Collection;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public final class GenerateURLAction extends CookieAction {

    protected void performAction(Node[] activatedNodes) {
        // Index 0 exists because mode() demands exactly one activated node.
        Collection<? extends DFItemCookie> itemCookies = activatedNodes[0].getLookup().lookupAll(DFItemCookie.class);

        URLContentFactory urlFact = URLContentFactory.getDefault();
        URLPropertiesImpl props = (URLPropertiesImpl)urlFact.createProperties();

        props.setSelectedNodes(activatedNodes);

        DFItemCookie dfItemCookie = null;
        // setDFItem is called once per item cookie, in lookup order. dfItemCookie ends as the last
        // of them, and being non-null it later skips the schema fallback.
        for (DFItemCookie itemCookie : itemCookies){
            dfItemCookie = itemCookie;
            props.setDFItem( itemCookie.getItem());
        }

        IJCWidgetCookie widgetCookie = activatedNodes[0].getCookie(IJCWidgetCookie.class);

        DFSchema schema = null;

        // Data items are set in this order: the node's items, then the view of the activated
        // window if it is a view window, then either a widget's view or, when there is neither a
        // widget nor an item cookie, the node's schema.
        TopComponent tc = WindowManager.getDefault().getRegistry().getActivated();
        if (tc instanceof AbstractViewTopComponent){
            props.setDFItem( ((AbstractViewTopComponent)tc).getView());
        }

        if (widgetCookie != null){
            props.setDFItem( widgetCookie.getWidget().getView());
        } else if ( dfItemCookie == null){
            SchemaProviderCookie schemaCookie = activatedNodes[0].getCookie(SchemaProviderCookie.class);
            if (schemaCookie != null){
                // The provider is requested with true. A missing state or schema aborts with an
                // info message, while a missing cookie or provider just leaves no schema item set.
                DFSchemaProvider schemaProvider = schemaCookie.getSchemaProvider(true);
                if (schemaProvider != null){
                    DFSchemaProvider.State state = schemaProvider.getState();
                    if (state != null){
                        schema = state.getSchema();
                    }

                    if (schema == null){
                        Dialogs.showInfo(NbBundle.getMessage(GenerateURLAction.class, "MSG_CannotOpenCreateUrlDialog"));
                        return;
                    }
                    props.setDFItem( schema );
                }
            }
        }

        // collect schema reference from item context
        schema = props.getLookup().lookup(DFSchema.class);
        if (schema != null){
            // The connection counts as shared only when the primary file of the schema's data
            // object sits in a folder named .server.
            SchemaProviderCookie cookie = DIFUtilities.findCapability(schema, SchemaProviderCookie.class);
            FileObject fo = cookie.getDataObject().getPrimaryFile();
            if (!fo.getParent().getName().equals( ".server" )){ // is not shared
                showHTMLMessage("MSG_Generate_URL_is_allowed_only_for_shared_connection");
                return;
            }
        }

        // A schema that passes the folder test must still report isShared() as true before the
        // dialog opens.
        if (props.isShared() ){
            performAction(props);
        } else {
            showHTMLMessage("MSG_Generate_URL_is_allowed_only_for_shared_projects");
        }

    }

    /**
     * Shows a modal information dialog with a single OK button, holding the localized HTML text
     * for msgKey at a fixed 700 by 250 size. setVisible blocks until the dialog is closed.
     */
    private static void showHTMLMessage(String msgKey){
        String msg = NbBundle.getMessage(GenerateURLAction.class, msgKey);

        HTMLPanel html = new HTMLPanel(msg);
        DialogDescriptor dd = new DialogDescriptor(
                html,
                NbBundle.getMessage(GenerateURLAction.class, "TITLE_CantGenerateURL"),
                true, null );
        dd.setMessageType(NotifyDescriptor.INFORMATION_MESSAGE);
        dd.setOptions(new Object[]{DialogDescriptor.OK_OPTION});
        Dialog dialog = DialogDisplayer.getDefault().createDialog(dd);
        dialog.setSize(700, 250);
        dialog.setVisible(true);
    }

    /**
     * Shows a modal dialog whose only option is Close. notify returns when it is dismissed, and
     * nothing is read back from the panel.
     */
    private void performAction(URLProperties urlProps) {
        GenerateActionPanel panel = new GenerateActionPanel(urlProps);
        DialogDescriptor dd = new DialogDescriptor(panel,
                NbBundle.getMessage(GenerateURLAction.class, "MSG_Generate_URL_Action"), true, new Object[]{NotifyDescriptor.CLOSED_OPTION}, NotifyDescriptor.CLOSED_OPTION, DialogDescriptor.DEFAULT_ALIGN, HelpCtx.DEFAULT_HELP, null);
        DialogDisplayer.getDefault().notify(dd);
    }

    protected int mode() {
        // Allows exactly one activated node, which is also what lets performAction read
        // activatedNodes[0].
        return CookieAction.MODE_EXACTLY_ONE;
    }

    public String getName() {
        return NbBundle.getMessage(GenerateURLAction.class, "CTL_GenerateURLAction");
    }

    /**
     * The node needs at least one of these cookie classes for the action to be enabled.
     */
    protected Class[] cookieClasses() {
        return new Class[]{
            DFItemCookie.class,
            SchemaProviderCookie.class};
    }

    @Override
    protected void initialize() {
        super.initialize();
        // no icon for button or menu items
        putValue("noIconInMenu", Boolean.TRUE);
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * Runs performAction in the invoking thread rather than a request processor, so the dialogs
     * are created there.
     */
    protected boolean asynchronous() {
        return false;
    }
}
