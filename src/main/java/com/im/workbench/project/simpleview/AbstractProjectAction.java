package com.im.workbench.project.simpleview;

import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DFItemCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.NodeAction;

/**
 * Base class for project actions; they show no icon in the menu and are
 * enabled only when a project can be determined.
 */
public abstract class AbstractProjectAction extends NodeAction {

	private Project lastOpenedProject;

	protected Class[] cookieClasses() {
		return new Class[] { Project.class };
	}

	// put the value to MenuItem to have no default icons   
	@Override
	protected void initialize() {
		super.initialize();
		putValue("noIconInMenu", Boolean.TRUE); // NOI18N
	}

	@Override
	protected boolean enable(Node[] activatedNodes) {
		return getProject(activatedNodes) != null;
	}

	/**
	 * Resolution order: the schema provider's data object behind the first node's DFItemCookie,
	 * then the first node's own DataObject, then the only open project. Returns null when none
	 * applies, including when several projects are open. Must run on the EDT.
	 */
	protected Project getProject(Node[] activatedNodes) {
		UIUtilities.checkEDT();
		this.lastOpenedProject = null;
		// Try to find the owner project from the activated node, using the node's schema provider or DataObject
		if (activatedNodes.length > 0) {
			DFItemCookie itemCookie = activatedNodes[0].getCookie(DFItemCookie.class);
			if (itemCookie != null) {
				DFSchema schema = DFSchemas.find(itemCookie.getItem());
				SchemaProviderCookie schemaCookie = DIFUtilities.findCapability(schema, SchemaProviderCookie.class);
				if (schemaCookie != null) {
					this.lastOpenedProject = FileOwnerQuery.getOwner(schemaCookie.getDataObject().getPrimaryFile());
					if (lastOpenedProject != null) {
						return lastOpenedProject;
					}
				}
			}
			DataObject dobj = activatedNodes[0].getCookie(DataObject.class);
			if (dobj != null) {
				Project owner = FileOwnerQuery.getOwner(dobj.getPrimaryFile());
				if (owner != null) {
					return owner;
				}
			}
		}
		// If there is only one project open return that
		Project[] openProjects = OpenProjects.getDefault().getOpenProjects();
		if (openProjects.length == 1) {
			this.lastOpenedProject = openProjects[0];
			return lastOpenedProject;
		}
		// Can't tell which project is being referred to.
		return null;
	}

	/**
	 * Kept synchronous and final because getProject checks for the EDT, so performAction must
	 * never move to a worker thread.
	 */
	@Override
	protected final boolean asynchronous() {
		return false;
	}

	@Override
	public HelpCtx getHelpCtx() {
		return HelpCtx.DEFAULT_HELP;
	}
}
