/*
 * Holds a workbench URL as a base URL plus a map of string properties, with a lookup holding the
 * domain objects (view, query, list, data tree, schema, project configuration, action) whose ids
 * were written into that map. The object setters record an id under a standard key and add the
 * object to the lookup; setView and setQuery go on into setDataTree, which sets the schema, which
 * in turn sets the owning project and so the base URL. toExternalForm joins the base URL and
 * URL-encoded properties into a query string, and parse splits such a string back. The copy
 * constructor moves every "extra_" key into a separate map, which processCommandline turns into
 * command-line options.
 */
package com.im.workbench.project.url;

import com.google.common.base.Splitter;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFView;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.url.StandardProperty;
import com.im.ijc.core.api.url.URLProperties;
import com.im.ijc.core.api.url.URLTask;
import com.im.workbench.project.configuration.PrjConf;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.sendopts.CommandException;
import org.netbeans.api.sendopts.CommandLine;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileStateInvalidException;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * Class for holding set of properties, implementation of URLProperties 
 * interface storing data in hash map.
 * 
 */
public class URLPropertiesImpl implements URLProperties {
    private static final Logger LOG = Logger.getLogger(URLPropertiesImpl.class.getName());
    /**
     * Plain properties encoded into the query string; extra_ keys stay here when set directly and
     * are moved out only by the copy constructor.
     */
    private Map<String,String> properties;
    private String baseUrl;
    /**
     * Backs lookup; setView, setQuery, setList, setSchema and setURLAction remove the earlier
     * object of their class before adding the new one, setDataTree does not.
     */
    private InstanceContent instanceContent = new InstanceContent();
    private AbstractLookup lookup;
    private Node[] selectedNodes = new Node[0];
    /**
     * True only when setProject found a PrjConf, whose codebase then became the base URL.
     */
    private boolean shared;
    /**
     * When set, the external form also carries a filter restricting the
     * display to the data tree of the view in the lookup.
     */
    private boolean showSingleDataTree;
    private static final String EXTRA_PARAM_PREFIX = "extra_";    
    /**
     * Filled only by the copy constructor and never written by toExternalForm; processCommandline
     * consumes it.
     */
    private final Map<String, String> commandLineProps = new HashMap<String, String>();  
    
    /**
     * Copies the plain properties into a fresh map and splits off extra_ keys, also merging the
     * source's own command-line map when it is a URLPropertiesImpl; lookup contents, selected
     * nodes, shared and showSingleDataTree are not carried over, so the new lookup starts empty.
     */
    URLPropertiesImpl(URLProperties urlProps) {
        filterCommandProperties(urlProps.getProperties());
        if (urlProps instanceof URLPropertiesImpl) {
            commandLineProps.putAll(((URLPropertiesImpl)urlProps).getCommandLineProps());
        }
        baseUrl = urlProps.getBaseURL();
        lookup = new AbstractLookup(instanceContent);
    }

    URLPropertiesImpl() {
        properties = new HashMap<String,String>();
        lookup = new AbstractLookup(instanceContent);
    }
    
    @Override
    public Map<String, String> getProperties() {
        // Read-only view so every change goes through setProperty and packProperties.
        return Collections.unmodifiableMap(properties);
    }

    @Override
    public String getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public void setProperty(String name, String value) {
        // A null value deletes the key, which is how each object setter clears its id when given
        // null.
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
        // Runs after every change, so a view id always displaces the data tree id, whichever of
        // the two was set last.
        packProperties();
    }

    public void setView(DFView view) {
        removeFromLookup(DFView.class);
        if (view != null) {
            // VIEW is written before setDataTree, so packProperties drops the data tree id
            // setDataTree writes next; the tree, schema and project still reach the lookup, and a
            // view URL carries only the view id.
            setProperty(StandardProperty.VIEW, view.getId());
            setDataTree(view.getDataTree());
            instanceContent.add(view);
        } else {
            setProperty(StandardProperty.VIEW, null);
        }
    }

    void setQuery(DFQuery query) {
        removeFromLookup(DFQuery.class);
        if (query != null) {
            instanceContent.add(query);
            setProperty(StandardProperty.PERMANENT_QUERY, query.getId());
            // Unlike setView, no VIEW key is involved here, so the data tree id stays beside the
            // query id.
            setDataTree(query.getDataTree());
        } else {
            setProperty(StandardProperty.PERMANENT_QUERY, null);
        }
    }

    void setList(DFList list) {
        removeFromLookup(DFList.class);
        if (list != null) {
            instanceContent.add(list);
            setProperty(StandardProperty.PERMANENT_LIST, list.getId());
        } else {
            setProperty(StandardProperty.PERMANENT_LIST, null);
        }
    }

    public void setProject(Project project) {
        // With a project configuration the base URL is its codebase and PROJECT its name;
        // otherwise the base URL is the project directory URL and PROJECT is left as it was.
        PrjConf prjConf = PrjConf.getPrjConf(project);
        if (prjConf != null) {
            shared = true;
            setBaseURL(prjConf.getConfiguration().getCodebase());
            setProperty(StandardProperty.PROJECT, prjConf.getName());
            instanceContent.add(prjConf);
        } else {
            shared = false;
            try {
                setBaseURL(project.getProjectDirectory().getURL().toExternalForm());
            } catch (FileStateInvalidException ex) {
                // On this failure the base URL keeps its previous value.
                LOG.log(Level.INFO, null, ex);
            }
        }
    }

    public void setSchema(DFSchema schema) {
        SchemaProviderCookie cookie = DIFUtilities.findCapability(schema,
                SchemaProviderCookie.class);
        FileObject fo = cookie.getDataObject().getPrimaryFile();
        Project prj = FileOwnerQuery.getOwner(fo);
        // Path of the schema file relative to its project directory; a file outside that directory
        // yields null and the IllegalStateException below.
        String propVal = FileUtil.getRelativePath(prj.getProjectDirectory(), fo);
        if (propVal == null) throw new IllegalStateException();
        setProperty(StandardProperty.SCHEMA, propVal);
        // The earlier schema is found by this schema's runtime class, so only an object of that
        // same class is replaced.
        removeFromLookup(schema.getClass());
        instanceContent.add(schema);
        Project project = FileOwnerQuery.getOwner(cookie.getDataObject().getPrimaryFile());
        // The owner is the same one computed above, so the project and base URL always follow the
        // schema's project.
        setProject(project);
    }

    public void setURLAction(URLTask action) {
        // The task is stored by its code name, and null clears both the property and the lookup
        // entry.
        setProperty(StandardProperty.ACTION, action != null ? action.getCodeName() : null);
        removeFromLookup(URLTask.class);
        if (action != null) {
            instanceContent.add(action);
        }
    }

    public void setProperty(StandardProperty property, String value) {
        setProperty(property.getName(), value);
    }

    public void setDataTree(DFDataTree dataTree) {
        // dataTree must not be null; its root entity's schema is then set, which also sets the
        // project.
        setProperty(StandardProperty.DATA_TREE, dataTree.getId());
        setSchema(dataTree.getRootVertex().getEntity().getSchema());
        instanceContent.add(dataTree);
    }
    
    public void setShowSingleDataTree(boolean showSingleDataTree) {
        this.showSingleDataTree = showSingleDataTree;
    }

    public boolean isShowSingleDataTree() {
        return showSingleDataTree;
    }

    
    static URLProperties parse(String url) throws MalformedURLException {
        URLProperties props = new URLPropertiesImpl();
        // Splitting at '?' into more than two parts, as in a?b?c, throws MalformedURLException.
        String[] values = url.split("\\?");
        if (values.length == 0 || values.length > 2) {
            throw new MalformedURLException(url);
        }
        props.setBaseURL(values[0]);
        if (values.length == 2) {
            for (String param : values[1].split("\\&")) {
                try {
                    // Pairs without exactly one '=', such as "flag" or "a=b=c", are skipped
                    // silently.
                    String[] prop = param.split("=");
                    if (prop.length == 2) {
                        // Going through setProperty means packProperties also applies while
                        // parsing, so a view parameter removes any data tree parameter.
                        props.setProperty(decodeString(prop[0]), decodeString(prop[1]));
                    }
                } catch (UnsupportedEncodingException ex) {
                    LOG.log(Level.INFO, null, ex);
                }
            }
        }
        // separate the command line ("extra_") parameters from the plain properties
        return new URLPropertiesImpl(props);
    }

    private static String decodeString(String value) throws UnsupportedEncodingException {
        // Decoding also turns '+' into a space, matching what URLEncoder produces for spaces.
        return URLDecoder.decode(value, "UTF-8");
    }

    private static String encodeString(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }    

    @Override
    public void setBaseURL(String url) {
        baseUrl = url;
    }

    @Override
    public String getBaseURL() {
        return baseUrl;
    }

    @Override
    public String getProperty(StandardProperty name) {
        return getProperty(name.getName());
    }

    public boolean setDFItem(DFItem item) {
        // The schema is set before the type check, so it and its project stay set even when false
        // is returned for an unsupported item.
        setSchema(DFSchemas.find(item));
        
        if (item instanceof DFView) {
            setView((DFView) item);
        } else if (item instanceof DFDataTree) {
            setDataTree((DFDataTree) item);
        } else if (item instanceof DFList) {
            setList((DFList) item);
        } else if (item instanceof DFQuery) {
            setQuery((DFQuery) item);
        } else if (item instanceof DFSchema) {
            // The schema has already been set above.
        } else {
            return false;
        }
        return true;
    }

    @Override
    public String toExternalForm() {
        String baseURL = getBaseURL();
        if (baseURL == null) {
            // Without a base URL there is no external form; an encoding failure below also yields
            // null.
            return null;
        }
        StringBuilder urlText = new StringBuilder(getBaseURL());
        boolean firstParam = true;
        try {
            // Parameter order follows HashMap iteration and is therefore unspecified.
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                urlText.append(firstParam ? "?" : "&");
                urlText.append(encodeString(entry.getKey()) + "=" + encodeString(entry.getValue()));
                firstParam = false;
            }
            if (isShowSingleDataTree()) {
                DFView view = lookup.lookup(DFView.class);
                if (view != null) {
                    DFSchema schema = DFSchemas.find(view);
                    // Schema id and data tree id are joined by an encoded space; e.g. schema s1
                    // and tree 7 give extra_filterDatatree=s1%207, which parse decodes to "s1 7"
                    // and processCommandline passes as --filterDatatree s1 7.
                    urlText.append("&extra_filterDatatree=").append(schema.getId()).append("%20").
                            append(view.getDataTree().getId());
                }
            }
            
        } catch (UnsupportedEncodingException uee) {
            LOG.log(Level.INFO, null, uee);
            return null;
        }
        return urlText.toString();
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }
    
    private void packProperties() {
        // Keeps VIEW and DATA_TREE from both being present, the view implying its own data tree.
        if (properties.containsKey(StandardProperty.VIEW.getName())) {
            properties.remove(StandardProperty.DATA_TREE.getName());
        } 
    }
    
    private void removeFromLookup(Class clazz) {
        // Removes only the one instance the lookup returns for the class.
        Object obj = getLookup().lookup(clazz);
        if (obj != null) {
            instanceContent.remove(obj);
        }
    }

    public Node[] getSelectedNodes() {
        return selectedNodes;
    }

    public boolean isShared() {
        return shared;
    }

    public void setSelectedNodes(Node[] selectedNodes) {
        this.selectedNodes = selectedNodes;
    }

    public Map<String, String> getCommandLineProps() {
        // Returns the live map, not a copy.
        return commandLineProps;
    }

    private void filterCommandProperties(Map<String, String> source) {
        // Replaces properties with a fresh map rather than adding to the existing one.
        this.properties = new HashMap<String, String>();
        for (Map.Entry<String, String> entry: source.entrySet()) {
            if (entry.getKey().startsWith(EXTRA_PARAM_PREFIX)) {
                commandLineProps.put(entry.getKey(), entry.getValue());
            } else {
                this.properties.put(entry.getKey(), entry.getValue());
            }
        }
    }

    void processCommandline() {
        // Each entry becomes one separate CommandLine.process call; a CommandException is logged
        // and the remaining entries still run.
        for (Map.Entry<String, String> entry: commandLineProps.entrySet()) {
            List<String> args = new ArrayList<String>();
            // The key without its prefix becomes the option, e.g. extra_open with value "a b"
            // gives the arguments --open, a, b.
            String argName = entry.getKey().substring(EXTRA_PARAM_PREFIX.length());
            args.add("--" + argName);
            // Splits on single spaces, so two spaces in a row give an empty argument between them.
            for (String arg : Splitter.on(' ').split(entry.getValue())) {
                args.add(arg);
            }
            try {
                CommandLine.getDefault().process(args.toArray(new String[0]));    
            } catch (CommandException ex) {
                LOG.log(Level.INFO, null, ex);
            }            
        }
    }    
}
