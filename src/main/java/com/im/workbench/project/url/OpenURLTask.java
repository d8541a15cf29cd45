/*
 * URL task that opens the data views described by URL content. For a single view it also applies a
 * permanent query, a permanent list or a set of selected rows carried as URL parameters. perform
 * picks the path: with several views every one is opened, with exactly one the parameters are
 * handled and the view opened, and an info message is shown when there is no view or no schema.
 * The query, list and row steps each start a UIBackgroundRunnerRW on the default result set of the
 * content's data tree and open the single view from the background phase. openView moves the
 * actual opening onto the event thread.
 */
package com.im.workbench.project.url;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.Dialogs;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.url.StandardProperty;
import com.im.ijc.core.api.url.URLContent;
import com.im.ijc.core.api.url.URLProperties;
import com.im.ijc.core.api.url.URLStatus;
import com.im.ijc.core.api.url.URLTask;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.openide.util.NbBundle;

public class OpenURLTask extends URLTask {

    public String getCodeName() {
        return "OpenURLAction";
    }

    public void perform(URLContent content) {
       // The schema is requested with true; a null result means no view can be opened, and the URL
       // is named in an info message.
       DFSchema schema = content.getSchema( true );
       if (schema == null){
           Dialogs.showInfo(NbBundle.getMessage(OpenURLTask.class, "MSG_ViewNotOpened", content.toExternalForm()));
       } else {
            List <DFView> views = content.getDFViews();
            // With several views, each one is opened and no query, list or row parameter is
            // applied.
            if (views.size() > 1){
                for ( DFView  view : views){
                    openView( view );
                }
            } else if (!views.isEmpty()){
                DFView view = views.get( 0 );
                // execute permanent query
                if ( !tryExecuteQuery( content ) ){
                    // select list
                    trySelectList( content );
                    // The view is opened directly below. A list or row step that finds its
                    // parameter also opens it from its background phase once that step finishes.
                    trySelectRow( content);
                    openView( view );
                }
            } else {
                Dialogs.showInfo(NbBundle.getMessage(OpenURLTask.class, "MSG_ViewNotFound", content.toExternalForm()));
            }
       }
    }

    /**
     * Returns a customizer only when the properties' lookup holds a DFSchema. Otherwise it reports
     * an invalid status, which disables copying in GenerateActionPanel, and returns null so the
     * panel shows its placeholder.
     */
    public Component getCustomizer(URLProperties properties, URLStatus status) {
        DFSchema schema = properties.getLookup().lookup(DFSchema.class);    
        if (schema != null) {
            return new URLActionCustomizer((URLPropertiesImpl) properties, status);
        } else {
            status.showStatus(
                NbBundle.getMessage(OpenURLTask.class,
                "MSG_No_opened_connection_selected"), false);
            return null;
        }
    }

    public boolean isEnabled(URLContent content) {
        // Any content with a base URL enables this task, whatever views or parameters it has.
        return content.getBaseURL() != null;
    }

    public String getDisplayName() {
        return NbBundle.getMessage(OpenURLTask.class, "LBL_Open_View");
    }

    public String getDescription() {
        return NbBundle.getMessage(OpenURLTask.class, "MSG_This_actions_allows_to_open_view");
    }

    private void openView(final DFView view) {
        // Null views are ignored. Opening goes through invokeLater because the background phases
        // of the runners below call this method.
        if (view != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    AbstractViewTopComponent.getViewRegistry().open( view );
                }
            });
        }
    }

    private boolean tryExecuteQuery( final URLContent content ) {
        // Returns false only when no PERMANENT_QUERY parameter is present. Otherwise it starts the
        // background job and returns true at once.
        String id = content.getParameter(StandardProperty.PERMANENT_QUERY);
        if (id == null) {
            return false;
        }
        DFDataTree dataTree = content.getDFDataTree();
        final DFResultSet resultSet = content.getSchema(true).getDataProvider().getDefaultResultSet(dataTree, false, DFEnvironmentRO.DEV_NULL);

        UIBackgroundRunnerRW backgroundRunner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(resultSet), NbBundle.getMessage(OpenURLTask.class, "MSG_Query_execution"), true) {

            public void phase1InRequestProcessor() {
                // The id is looked up among the data tree's queries. When it is found, its
                // expression becomes the working query and is applied before the view opens;
                // otherwise an info message names the id.
                DFQuery query = dataTree.getQueries().findItemById( id );
                if (query != null) {
                    resultSet.setWorkingQuery(query.getExpression(), getEnvironment());
                    resultSet.applyWorkingQuery(getEnvironment());
                    openView( ((URLContentImpl)content).getSingleView() );
                } else {
                    Dialogs.showInfo(NbBundle.getMessage(OpenURLTask.class, "MSG_Permament_query_with_id", id));
                }

            }
        };
        backgroundRunner.start();
        return true;
    }

    private void trySelectList( final URLContent content ) {
        String id = content.getParameter(StandardProperty.PERMANENT_LIST);
        if (id == null) {
            return;
        }
        final DFDataTree dataTree = content.getDFDataTree();
        content.getSchema(true);


        final DFResultSet resultSet = content.getSchema(true).getDataProvider().getDefaultResultSet(dataTree, false, DFEnvironmentRO.DEV_NULL);

        UIBackgroundRunnerRW backgroundRunner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(resultSet), NbBundle.getMessage(OpenURLTask.class, "MSG_Applying_list"), true) {

            public void phase1InRequestProcessor() {
               // The id is looked up among the lists of the data tree's root entity.
               DFList list = dataTree.getRootVertex().getEntity().getLists().findItemById( id );
                if (list != null) {


                    DFField field = list.getField();
                    DFEntity entity = list.getEntity();
                    // A list holding values of the entity's id field is applied as it is. A list
                    // on any other field is first converted to id-field values through
                    // DIFUtilities.
                    boolean isPK = entity.getIdField().equals(field);
                    List idsToApply = isPK ? list.getValues() : DIFUtilities.convertListValues(field, entity.getIdField(), list.getValues(), false, getEnvironment());
                    resultSet.applyList(idsToApply, getEnvironment());
                   openView( ((URLContentImpl)content).getSingleView() );
                } else {
                    Dialogs.showInfo(NbBundle.getMessage(OpenURLTask.class, "MSG_Permament_list_with_id", id));
                }

            }
        };
        backgroundRunner.start();
    }
    
    private void trySelectRow( final URLContent content ) {
        // The parameter is split on commas, and each part is parsed with the convertor of the root
        // entity's id field.
        String rows = content.getParameter(StandardProperty.SELECTED_ROW);
        if (rows == null) {
            return;
        }
        final DFDataTree dataTree = content.getDFDataTree();
        content.getSchema(true);


        final DFDataConvertor convertor =  dataTree.getRootVertex().getEntity().getIdField().getConvertor();
        final DFResultSet resultSet = content.getSchema(true).getDataProvider().getDefaultResultSet(dataTree, false, DFEnvironmentRO.DEV_NULL);

        UIBackgroundRunnerRW backgroundRunner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(resultSet), NbBundle.getMessage(OpenURLTask.class, "MSG_Applying_list"), true) {

            public void phase1InRequestProcessor() {
                String[] ids = rows.split(",");
                List list = new ArrayList();
                for( String id : ids){
                   try{
                   // Each part is converted on its own, so "3,7" yields up to two values. Null
                   // results are dropped, and a part that throws shows the exception message and
                   // is skipped. The list is applied even if it ends up empty.
                   Object val = convertor.convert( id, null );
                   if (val != null){
                       list.add( val );
                   }
                   } catch(Exception exc){
                       Dialogs.showInfo(exc.getMessage());
                   }
                }
                resultSet.applyList(list, getEnvironment());
                openView( ((URLContentImpl)content).getSingleView() );
            }
        };
        backgroundRunner.start();
    }
}
