/*
 * Collects schema provider cookies from each open project that is a WBProject, in project order,
 * while other project types add nothing.
 */
package com.im.workbench.project;

import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.util.SchemaProviders;

import java.util.ArrayList;
import java.util.List;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;

public class SchemaProvidersImpl extends SchemaProviders {

  @Override
  public List<SchemaProviderCookie> getSchemaProviders(boolean closedSchema) {
    List<SchemaProviderCookie> schemaProviders = new ArrayList<SchemaProviderCookie>();
    for (Project prj : OpenProjects.getDefault().getOpenProjects()) {
      if (prj instanceof WBProject) {
        for (SchemaProviderCookie cookie : ((WBProject) prj).getSchemaProviderCookies()) {
          // With closedSchema true, every cookie is returned. Otherwise only those whose provider
          // state currently holds a schema are returned.
          if (closedSchema || cookie.getSchemaProvider(false).getState().getSchema() != null) {
            schemaProviders.add(cookie);
          }
        }
      }
    }
    return schemaProviders;
  }
}
