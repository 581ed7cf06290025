package com.zalberio.beans.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A dialog that shows a series of WizardPages one at a time, with Back, Next, Finish and Cancel
 * buttons. The buttons are passed to the one WizardListener, which moves between the pages with
 * next() and previous() and ends the wizard with finish() or cancel(); without a listener they do
 * so directly.
 */
public class Wizard extends JDialog implements ActionListener {

  private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.wizard.WizardStrings");

  private Vector pages = new Vector();
  private Hashtable pagesByKey = new Hashtable();
  /**
   * Pages left on the way to the current one, most recent on top; Back pops from it.
   */
  private Stack history = new Stack();
  private WizardPage currentPage = null;
  private WizardListener listener = null;
  private boolean finished = false;

  private CardLayout cards = new CardLayout();
  private JPanel pagePanel = new JPanel(cards);
  private JLabel captionLabel = new JLabel(" ");
  private JButton previousButton = new JButton(strings.getString("previous_button"));
  private JButton nextButton = new JButton(strings.getString("next_button"));
  private JButton finishButton = new JButton(strings.getString("finish_button"));
  private JButton cancelButton = new JButton(strings.getString("cancel_button"));

  /** A modal wizard owned by the given window, which may be null. */
  public Wizard(Window parent) {
    super(parent);
    setModal(true);
    buildDialog();
  }

  /** A wizard owned by the window of the given component, which may be null. */
  public Wizard(Container owner, String title, boolean modal) {
    super(windowOf(owner), title);
    setModal(modal);
    buildDialog();
  }

  private static Window windowOf(Container c) {
    // A null owner gives an unowned dialog; a window is its own owner.
    if (c == null || c instanceof Window) {
      return (Window) c;
    }
    return SwingUtilities.getWindowAncestor(c);
  }

  private void buildDialog() {
    Container content = getContentPane();
    content.setLayout(new BorderLayout(5, 5));
    captionLabel.setFont(captionLabel.getFont().deriveFont(Font.BOLD));
    captionLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
    content.add(captionLabel, BorderLayout.NORTH);
    pagePanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
    content.add(pagePanel, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    buttons.add(previousButton);
    buttons.add(nextButton);
    buttons.add(finishButton);
    buttons.add(cancelButton);
    content.add(buttons, BorderLayout.SOUTH);
    previousButton.addActionListener(this);
    nextButton.addActionListener(this);
    finishButton.addActionListener(this);
    cancelButton.addActionListener(this);
    // The close box does not close directly but acts as Cancel, so a listener decides whether the
    // wizard ends.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        fire(cancelButton);
      }
    });
  }

  /**
   * @exception TooManyListenersException if a listener is already registered
   */
  public void addWizardListener(WizardListener l) throws TooManyListenersException {
    if (listener != null) {
      throw new TooManyListenersException();
    }
    listener = l;
  }

  public void removeWizardListener(WizardListener l) {
    if (listener == l) {
      listener = null;
    }
  }

  /** Adds a page; the first page added is the one the wizard starts on. */
  public void addPage(WizardPage page) {
    pages.addElement(page);
    // A page without a key is keyed by its position from 1, e.g. the third page added gets "3"; a
    // repeated key makes getPage find only the later page.
    String key = page.getKey() != null ? page.getKey() : String.valueOf(pages.size());
    pagesByKey.put(key, page);
    pagePanel.add(page, key);
  }

  public WizardPage getPage(String key) {
    return (WizardPage) pagesByKey.get(key);
  }

  public WizardPage getCurrentPage() {
    return currentPage;
  }

  /**
   * Shows the wizard from its first page and, if it is modal, waits until it is closed.
   * @return true if the wizard was finished, false if it was cancelled
   */
  public boolean showWizard() {
    // Each showing starts from the first page with empty history and counts as cancelled until
    // finish() is called.
    finished = false;
    history.clear();
    if (pages.size() > 0) {
      showPage((WizardPage) pages.elementAt(0));
    }
    pack();
    setLocationRelativeTo(getOwner());
    // A modal wizard blocks here until finish() or cancel() hides it; a modeless one returns false
    // at once.
    setVisible(true);
    return finished;
  }

  protected void showPage(WizardPage page) {
    currentPage = page;
    String key = null;
    // Looks up the page's key by identity, since the card was added under that key.
    for (java.util.Enumeration e = pagesByKey.keys(); e.hasMoreElements(); ) {
      Object k = e.nextElement();
      if (pagesByKey.get(k) == page) {
        key = (String) k;
      }
    }
    cards.show(pagePanel, key);
    // A blank rather than an empty caption keeps the label's height.
    captionLabel.setText(page.getCaption() == null ? " " : page.getCaption());
    int flags = page.getButtonFlags();
    // Buttons follow the page's flags, e.g. flags 3 enable Finish and Next but not Back.
    finishButton.setEnabled((flags & WizardPage.FINISH) != 0);
    nextButton.setEnabled((flags & WizardPage.NEXT) != 0);
    previousButton.setEnabled((flags & WizardPage.PREVIOUS) != 0);
  }

  /** Goes to the page the current page links to, or else to the page added after it. */
  public void next() {
    if (currentPage == null) {
      return;
    }
    WizardPage target = null;
    // A named link wins over the order of adding; an unknown name leaves the wizard on the current
    // page.
    if (currentPage.getNextPageName() != null) {
      target = getPage(currentPage.getNextPageName());
    }
    else {
      int index = pages.indexOf(currentPage);
      if (index >= 0 && index + 1 < pages.size()) {
        target = (WizardPage) pages.elementAt(index + 1);
      }
    }
    if (target != null) {
      // The page left is pushed so Back can return to it.
      history.push(currentPage);
      showPage(target);
    }
  }

  /** Goes to the page the current page links back to, or else to the page shown before it. */
  public void previous() {
    if (currentPage == null) {
      return;
    }
    WizardPage target = null;
    if (currentPage.getPreviousPageName() != null) {
      target = getPage(currentPage.getPreviousPageName());
      // drop the history down to that page
      while (!history.isEmpty() && history.peek() != target) {
        history.pop();
      }
      // The target is popped too, since it is showing again; if it was never in the history, the
      // whole history ends up empty.
      if (!history.isEmpty()) {
        history.pop();
      }
    }
    else if (!history.isEmpty()) {
      // Without a link, Back returns to the page shown before, not the one added before.
      target = (WizardPage) history.pop();
    }
    if (target != null) {
      showPage(target);
    }
  }

  /** Ends the wizard as finished. */
  public void finish() {
    // Hiding ends a modal showWizard call, which then returns true.
    finished = true;
    setVisible(false);
  }

  /** Ends the wizard as cancelled. */
  public void cancel() {
    finished = false;
    setVisible(false);
  }

  public boolean isFinished() {
    return finished;
  }

  public void enableNextButton(boolean enable) {
    nextButton.setEnabled(enable);
  }

  public void enableFinishButton(boolean enable) {
    finishButton.setEnabled(enable);
  }

  public void enablePreviousButton(boolean enable) {
    previousButton.setEnabled(enable);
  }

  public void actionPerformed(ActionEvent e) {
    fire(e.getSource());
  }

  private void fire(Object button) {
    // The event carries the page showing when the button was pressed.
    WizardEvent event = new WizardEvent(this, currentPage);
    if (button == nextButton) {
      // With a listener the buttons only notify; the wizard moves or closes only when the listener
      // calls next(), previous(), finish() or cancel().
      if (listener != null) listener.onNext(event); else next();
    }
    else if (button == previousButton) {
      if (listener != null) listener.onPrevious(event); else previous();
    }
    else if (button == finishButton) {
      if (listener != null) listener.onFinish(event); else finish();
    }
    else if (button == cancelButton) {
      if (listener != null) listener.onCancel(event); else cancel();
    }
  }
}
