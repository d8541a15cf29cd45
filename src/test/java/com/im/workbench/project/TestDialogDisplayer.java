package com.im.workbench.project;

import java.awt.Dialog;
import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * The tests' dialog displayer (registered ahead of the platform's in the tests' META-INF/services):
 * it records what is shown and answers as a user would, from ANSWERS (closed when none is queued).
 * A dialog is handed to ON_DIALOG, which acts in it; then, as with no screen, it cannot be shown.
 */
public final class TestDialogDisplayer extends DialogDisplayer {

    /**
     * Every descriptor passed to notify or createDialog is added here, in call order.
     */
    public static final List<NotifyDescriptor> SHOWN = Collections.synchronizedList(new ArrayList<NotifyDescriptor>());
    public static final Deque<Object> ANSWERS = new ConcurrentLinkedDeque<Object>();
    public static volatile Consumer<DialogDescriptor> ON_DIALOG;

    public static void reset() {
        SHOWN.clear();
        ANSWERS.clear();
        ON_DIALOG = null;
    }

    /** The messages shown, in order. */
    public static List<Object> messages() {
        List<Object> messages = new ArrayList<Object>();
        synchronized (SHOWN) {
            // The copy is made under the list's own lock, so a descriptor added from another
            // thread cannot break the iteration.
            SHOWN.forEach(d -> messages.add(d.getMessage()));
        }
        return messages;
    }

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        SHOWN.add(descriptor);
        Object answer = ANSWERS.poll();
        // With no queued answer the dialog counts as closed by the user.
        answer = answer == null ? NotifyDescriptor.CLOSED_OPTION : answer;
        // The answer is set on the descriptor as well as returned, so callers that read getValue()
        // see the same answer.
        descriptor.setValue(answer);
        return answer;
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        SHOWN.add(descriptor);
        // The volatile field is read once, so a concurrent reset cannot null it between the check
        // and the call.
        Consumer<DialogDescriptor> user = ON_DIALOG;
        if (user != null) {
            user.accept(descriptor);
        }
        // The consumer has already acted in the dialog; callers then get the same failure a
        // headless run gives.
        throw new HeadlessException();
    }
}
