/*
 * Swing panel that lets the user pick one of the URL tasks enabled for a set of URL properties,
 * shows that task's customizer, and displays the resulting URL, plain or as an HTML anchor, with a
 * button to copy it. The constructor builds the components, stores the properties and fills the
 * task list. From then on every selection change flows through updateAction, which swaps the
 * customizer, records the task in the properties and rebuilds the URL text. Each customizer gets
 * its own URLStatusImpl. Only the instance currently held in status may change the status line,
 * the copy button and the URL text, so callbacks from a replaced customizer have no effect.
 */
package com.im.workbench.project.url;

import com.im.ijc.core.api.url.URLContent;
import com.im.ijc.core.api.url.URLContentFactory;
import com.im.ijc.core.api.url.URLProperties;
import com.im.ijc.core.api.url.URLStatus;
import com.im.ijc.core.api.url.URLTask;
import com.im.workbench.project.configuration.Configuration;
import com.im.workbench.project.configuration.PrjConf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.awt.Mnemonics;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

public final class GenerateActionPanel extends JPanel implements ClipboardOwner {

    /**
     * Task currently selected in the list, or null when the list is empty or nothing is selected.
     * It is still null when the constructor first fills the list, so that first fill selects the
     * first entry.
     */
    private URLTask urlAction;
    /**
     * Precondition: callers pass a URLPropertiesImpl, because setURLProperties casts whatever it
     * receives to this type.
     */
    private URLPropertiesImpl urlProps;
    /**
     * Status sink handed to the current customizer. It is replaced by a fresh instance whenever
     * the customizer changes, which silences the previous one, and it stays null until a task is
     * picked.
     */
    private URLStatus status;
    /**
     * Component currently placed in the customizer panel, remembered so the next swap can remove
     * it.
     */
    private Component urlCustomizer;
    private JList actionList;
    private JButton copyToClipBoardButton;
    private JPanel customizer;
    private JCheckBox htmlTextCheckBox;
    private JLabel jLabel4;
    private JLabel jLabel7;
    private JScrollPane jScrollPane3;
    private JLabel noJWSProjectLabel;
    private JLabel statusLabel;
    private JTextField urlField;

    public GenerateActionPanel(URLProperties urlProps) {
        // Order matters: initActionList reads actionList, which initComponents creates, and
        // urlProps, which the next line sets.
        initComponents();
        setURLProperties(urlProps);
        initActionList();
        
 
        // The warning label stays hidden when the properties carry no PrjConf or it yields no
        // configuration. It appears only when a configuration reports that shared URLs are
        // unsupported.
        PrjConf prjConf = urlProps.getLookup().lookup(PrjConf.class);
        Configuration conf = null;
        if (prjConf != null){
            conf = prjConf.getConfiguration(); 
        }
        noJWSProjectLabel.setVisible(conf != null && !conf.isSharedUrlSupported() ); 
    }
        

    public String getName() {
        return NbBundle.getMessage(GenerateActionPanel.class, "LBL_Action_selection");
    }


    public URLTask getURLAction() {
        return urlAction;
    }


    void setURLProperties(URLProperties urlProps) {
        this.urlProps = (URLPropertiesImpl) urlProps;
    }


    /**
     * Returns the same field as getURLAction, which is null when no task is selected.
     */
    public URLTask getSelectedAction() {
        return urlAction;
    }


    /**
     * Collects, in lookup order, every registered URLTask that reports itself enabled for content
     * built from urlProps. It also notes whether the current task is among them, so that task can
     * stay selected.
     */
    private void initActionList() {
        boolean existSelectedAction = false;
        Vector<URLTask> actions = new Vector<URLTask>();
        URLContent urlContent = URLContentFactory.getDefault().createURLContent(urlProps);
        for (URLTask action : Lookup.getDefault().lookupAll(URLTask.class)) {
            if (action.isEnabled(urlContent)) {
                actions.add(action);
                if (action == urlAction) {
                    existSelectedAction = true;
                }
            }
        }


        actionList.setListData(actions);
        // Selecting index 0 on an empty list changes nothing, so the explicit updateAction below
        // still covers that case. When a selection event does fire, the second call finds the task
        // unchanged and only refreshes the properties and the URL text.
        if (existSelectedAction) {
            actionList.setSelectedValue(urlAction, true);
        } else {
            actionList.setSelectedIndex(0);
        }


        updateAction();
    }


    /**
     * Reads the selection into urlAction and keeps the customizer, status and properties in step
     * with it, then always rebuilds the URL text.
     */
    private void updateAction() {
        URLTask prevAction = urlAction;
        if (actionList.getModel().getSize() == 0) {
            // With no tasks, urlProps keeps its previous action and updateUrl still runs; with no
            // task it shows the plain URL even when the HTML box is ticked.
            urlAction = null;
        } else {
            urlAction = (URLTask) actionList.getSelectedValue();


            // A cleared selection gets a fresh status and the placeholder label. A changed task
            // gets a fresh status before getCustomizer is called, because the task may report
            // through that status while building its customizer (OpenURLTask does so when no
            // schema is present), and only the current status instance is honoured.
            if (urlAction == null) {
                status = new URLStatusImpl();
                updateUrlCustomizer(null);
            } else if (urlAction != prevAction) {
                status = new URLStatusImpl();
                updateUrlCustomizer(urlAction.getCustomizer(urlProps, status));
            }


            // When the task is unchanged, neither branch above runs, so its customizer and status
            // survive. The properties are told the current task in every non-empty case, including
            // null.
            urlProps.setURLAction(urlAction);
        }


        updateUrl();
    }


    /**
     * Swaps the content of the customizer slot. A null component is replaced by a centred,
     * localized label saying no customizer is available, so the slot always holds something after
     * this call.
     */
    private void updateUrlCustomizer(Component component) {
        if (urlCustomizer != null) {
            customizer.remove(urlCustomizer);
        }


        if (component == null) {
            JLabel emptyLabel = new JLabel(NbBundle.getMessage(GenerateActionPanel.class, "LBL_No_customizer_available"));
            emptyLabel.setHorizontalAlignment(JLabel.CENTER);
            emptyLabel.setVerticalAlignment(JLabel.CENTER);
            component = emptyLabel;
        }


        customizer.add(component, BorderLayout.CENTER);
        urlCustomizer = component;
        // Children are removed and added while the panel may already be shown; without revalidate
        // and repaint the old component can stay painted and the new one stay unsized.
        customizer.revalidate();
        customizer.repaint();
    }

    /**
     * Creates and lays out all components and wires the list, checkbox and button listeners to the
     * handlers below. It must run before any other code touches the fields it assigns.
     */
    private void initComponents() {

        jLabel7 = new JLabel();
        jScrollPane3 = new JScrollPane();
        actionList = new JList();
        jLabel4 = new JLabel();
        urlField = new JTextField();
        copyToClipBoardButton = new JButton();
        htmlTextCheckBox = new JCheckBox();
        customizer = new JPanel();
        statusLabel = new JLabel();
        noJWSProjectLabel = new JLabel();

        jLabel7.setLabelFor(actionList);
        Mnemonics.setLocalizedText(jLabel7, NbBundle.getMessage(GenerateActionPanel.class, "GenerateActionPanel.jLabel7.text")); // NOI18N

        // Every selection change, including those triggered inside initActionList, is routed to
        // updateAction.
        actionList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                actionListValueChanged(evt);
            }
        });
        jScrollPane3.setViewportView(actionList);

        jLabel4.setLabelFor(urlField);
        Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(GenerateActionPanel.class, "GenerateActionPanel.jLabel4.text")); // NOI18N

        // Read-only because updateUrl always produces the text, and the copy button copies exactly
        // what is shown.
        urlField.setEditable(false);

        Mnemonics.setLocalizedText(copyToClipBoardButton, NbBundle.getMessage(GenerateActionPanel.class, "GenerateActionPanel.copyToClipBoardButton.text")); // NOI18N
        copyToClipBoardButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                copyToClipBoardButtonActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(htmlTextCheckBox, NbBundle.getMessage(GenerateActionPanel.class, "GenerateActionPanel.htmlTextCheckBox.text")); // NOI18N
        htmlTextCheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                htmlTextCheckBoxActionPerformed(evt);
            }
        });

        customizer.setLayout(new BorderLayout());

        Mnemonics.setLocalizedText(statusLabel, NbBundle.getMessage(GenerateActionPanel.class, "GenerateActionPanel.statusLabel.text")); // NOI18N
        // Preferred height 15 matches the fixed 15-pixel row given to this label in the vertical
        // group below.
        statusLabel.setPreferredSize(new Dimension(300, 15));

        // Colour comes from the UI defaults key nb.errorForeground. If the look and feel defines
        // no such key, getColor returns null and the label inherits its parent's foreground.
        noJWSProjectLabel.setForeground(UIManager.getDefaults().getColor("nb.errorForeground"));
        Mnemonics.setLocalizedText(noJWSProjectLabel, NbBundle.getMessage(GenerateActionPanel.class, "GenerateActionPanel.noJWSProjectLabel.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Horizontally every row shares one column between container gaps. The list, customizer,
        // status and warning label stretch, while the URL row and the checkbox-plus-button row are
        // right-aligned.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(statusLabel, GroupLayout.DEFAULT_SIZE, 525, Short.MAX_VALUE)
                    .addComponent(customizer, GroupLayout.DEFAULT_SIZE, 525, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel7)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 473, Short.MAX_VALUE))
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(urlField, GroupLayout.DEFAULT_SIZE, 492, Short.MAX_VALUE))
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(htmlTextCheckBox)
                        .addGap(17, 17, 17)
                        .addComponent(copyToClipBoardButton))
                    .addComponent(noJWSProjectLabel, GroupLayout.PREFERRED_SIZE, 525, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically the list is held at 50 pixels and the status line at 15. The customizer, with
        // preferred height 321 and no upper bound, takes up extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel7)
                    .addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(customizer, GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(urlField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(htmlTextCheckBox)
                    .addComponent(copyToClipBoardButton))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(statusLabel, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(noJWSProjectLabel))
        );
    }

    /**
     * Rebuilds the displayed text from urlProps. HTML mode wraps the URL in an anchor whose text
     * is the task's display name; with no task selected the plain URL is shown.
     */
    private void updateUrl() {

        // HTML output is offered only when urlProps reports itself shared, and the tooltip
        // explains why when it is not.
        htmlTextCheckBox.setEnabled(urlProps.isShared());
        htmlTextCheckBox.setToolTipText(urlProps.isShared() ? "" : NbBundle.getMessage(GenerateActionPanel.class, "MSG_Html_Tooltip_Connection_is_not_shared"));

        String urlText = urlProps.toExternalForm();
        // Example: with the box ticked, urlText u and a task whose display name is N, the field
        // shows <a href='u'>N</a>; with the box unticked it shows u alone.
        String labelText = htmlTextCheckBox.isSelected() && urlAction != null ?
                "<a href='" + urlText + "'>" + urlAction.getDisplayName() + "</a>" :
                urlText;

        urlField.setText(labelText);
        // Moves the caret to the start so a long URL shows its beginning rather than being
        // scrolled to the end.
        urlField.getCaret().setDot(0);
        urlField.setToolTipText(labelText);
    }

    private void htmlTextCheckBoxActionPerformed(ActionEvent evt) {
        updateUrl();
    }

    private void copyToClipBoardButtonActionPerformed(ActionEvent evt) {
        // Copies the field text as displayed, whether HTML or plain. The panel registers itself as
        // owner, and its lostOwnership does nothing.
        StringSelection stringSelection = new StringSelection(urlField.getText());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, this);
    }

    private void actionListValueChanged(ListSelectionEvent evt) {
        updateAction(); }

    /**
     * Status sink given to one customizer; showStatus acts only while this instance is the panel's
     * current status. Valid messages show in black and enable copying, invalid ones show in red
     * and disable it. Either way the URL text is then rebuilt from the current properties.
     */
    class URLStatusImpl implements URLStatus {

        public void showStatus(String message, boolean valid) {
            if (status == this) {
                statusLabel.setText(message);
                statusLabel.setForeground(valid ? Color.BLACK : Color.RED);
                copyToClipBoardButton.setEnabled(valid);
                updateUrl();
            }
        }
    }

    /**
     * Required by ClipboardOwner; the panel keeps no state about clipboard ownership.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {}
}
