/*
 * Reuses the parent's schema wizard flow and changes only the display name, the templates folder
 * the wizard lists, and the icon. The parent's instanceof check also gives it the
 * "connect_to_schema" help topic.
 */
package com.im.workbench.project;

import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.SchemaType;

import org.openide.util.NbBundle;

public class ConnectToExistingSchemaAction extends CreateNewSchemaAction {

  /**
   * This is the config path whose templates fill the wizard. The parent reads it through
   * getTemplateFolder when it builds the dialog.
   */
  private static final String FOLDER_CONNECT_SCHEMAS = "Templates/ConnectionsConnect";

  @Override
  public String getName() {
    return NbBundle.getMessage(ConnectToExistingSchemaAction.class, "ConnectSchemaName");
  }

  @Override
  protected String getTemplateFolder() {
    return FOLDER_CONNECT_SCHEMAS;
  }

  @Override
  protected String iconResource() {
    return CommonImageUtilities
            .getSchemaIconResource(SchemaType.REMOTE.getPermanentIndex(), true, false);
  }
}
