/*
 * Builds the getting-started view: a white, scrollable single-column grid of styled text lines,
 * two screenshots loaded from the plugin bundle, and a documentation link. createPartControl does
 * all the work. It uses createText, createImage and setIndent to add each widget with its own
 * indents, and createFont to derive the title and body fonts from the parent's font. Fonts and
 * images created here are freed by dispose listeners on the widgets that use them.
 */
package com.talnolio.xrebel.plugin.ui.welcome;

import com.talnolio.xrebel.plugin.XRebelPlugin;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * View with getting-started instructions.
 */
public class WelcomeView extends ViewPart {

  /**
   * WelcomeManager passes this ID to showView, so it must match the id under which the view is
   * registered.
   */
  static final String ID = WelcomeView.class.getName();

  /** 
   * Creates the UI widget
   * @param top Parent widget
   **/
  public void createPartControl(Composite top) {
    top.setLayout(new FillLayout());

    final Color colorWhite = top.getDisplay().getSystemColor(SWT.COLOR_WHITE);
    top.setBackground(colorWhite);
    
    // With both expand flags set, the content fills the viewport, and scroll bars appear only once
    // the view is smaller than 420 by 350 pixels, the minimum size set below.
    ScrolledComposite sc = new ScrolledComposite(top, SWT.H_SCROLL | SWT.V_SCROLL);
    sc.setBackground(colorWhite);
    sc.setExpandHorizontal(true);
    sc.setExpandVertical(true);
    
    Composite parent = new Composite(sc, SWT.NONE);
    parent.setBackground(colorWhite);
    sc.setContent(parent);
    
    Layout layout = new GridLayout(1, true);
    parent.setLayout(layout);

    final Font titleFont = createFont(parent, 18);
    final Font textFont = createFont(parent, 10);
    
    createText(parent, "Welcome to XRebel!", titleFont, 5, 5);
    createText(parent, "Use XRebel to monitor performance during development.", textFont, 5, 5);
    createText(parent, "To get started:", textFont, 5, 5);
    StyledText line = createText(parent, "1. Open Window > Show View > Servers. \r    Pick your server configuration and Enable XRebel agent.", textFont, 20, 5);
    // Offsets count characters in the string above, including the carriage return and the four
    // spaces: offset 8 with length 28 covers "Window > Show View > Servers", and offset 78 with
    // length 19 covers "Enable XRebel agent". Editing the text shifts these positions.
    StyleRange range = new StyleRange(8, 28, null, null, SWT.BOLD);
    StyleRange range2 = new StyleRange(78, 19, null, null, SWT.BOLD);
    line.setStyleRanges(new StyleRange[] { range, range2 });
    createImage(parent, "img/xr_serv_conf.png", 30, 5);
    StyledText line2 = createText(parent, "2. Start the server using Run Configuration.", textFont, 20, 5);
    // Offset 26 with length 17 bolds "Run Configuration".
    StyleRange range3 = new StyleRange(26, 17, null, null, SWT.BOLD);
    line2.setStyleRange(range3);
    createImage(parent, "img/xr_serv_start.png", 30, 5);
    
    Link link = new Link(parent, SWT.NONE);
    link.setFont(textFont);
    link.setText("Check out the <a>documentation</a> for command line instructions.");
    link.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent event) {
        try {
          PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL("http://docs.example/manual/"));
        } catch (Exception e) {
        }
      }

      public void widgetDefaultSelected(SelectionEvent event) {
      }
    });
    setIndent(link, 5, 5);
    link.setBackground(colorWhite);
    
    sc.setMinSize(420, 350);
    
    // Both fonts were created here, so they are freed when the content composite is disposed; the
    // StyledText and Link widgets only use them.
    parent.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent event) {
        titleFont.dispose();
        textFont.dispose();
      }
    });
  }

  private void createImage(Composite parent, String path, int horizontalIndent, int verticalIndent) {
    final Image img = getImage(path);
    Label label = new Label(parent, SWT.NONE);
    label.setImage(img);
    setIndent(label, horizontalIndent, verticalIndent);
    // Each label owns its image and frees it when the label is disposed.
    label.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent event) {
        if (img != null) {
          img.dispose();
        }
      }
    });
  }

  private StyledText createText(Composite parent, String string, Font font, int horizontalIndent, int verticalIndent) {
    StyledText text = new StyledText(parent, SWT.NONE);
    text.setFont(font);
    text.setText(string);
    setIndent(text, horizontalIndent, verticalIndent);
    return text;
  }

  /**
   * Gives the widget new GridData, replacing any layout data it had, so only the two indents
   * differ from the defaults.
   */
  private void setIndent(Control element, int horizontalIndent, int verticalIndent) {
    GridData gridData = new GridData();
    gridData.horizontalIndent = horizontalIndent;
    gridData.verticalIndent = verticalIndent;
    element.setLayoutData(gridData);
  }

  /**
   * Copies the first FontData of the parent's font, changes only its height in points, and returns
   * a new Font that the caller must dispose.
   */
  private Font createFont(Composite parent, int height) {
    FontData fd = parent.getFont().getFontData()[0];
    fd.setHeight(height);
    return new Font(parent.getDisplay(), fd);
  }

  private Image getImage(String path) {
    // Resolves the path inside this plugin's bundle; every call creates a new Image, so each
    // result needs its own dispose.
    URL url = FileLocator.find(XRebelPlugin.getDefault().getBundle(), new Path(path), null);
    ImageDescriptor desc = ImageDescriptor.createFromURL(url);
    return desc.createImage();
  }

  public void setFocus() {
  }
}
