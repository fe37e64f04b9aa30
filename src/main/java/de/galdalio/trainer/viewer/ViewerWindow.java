/*
 * Provides an undecorated viewer window owned by the owner component's window, holding a
 * SimpleInternalFrame with a title and a close button. Subclasses put their content into the
 * protected frame. The window closes when the close button is pressed or when the owner's
 * "ancestor" or "document" property changes. A mouse press followed by a drag moves the window by
 * the drag offset.
 */
package de.galdalio.trainer.viewer;

import com.jgoodies.uif_lite.panel.SimpleInternalFrame;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.dialogs.GaldalioInternalFrame;
import de.jalmero.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewerWindow extends JWindow
{
    private static final long serialVersionUID = 4752508932914123402L;
    /**
     * Frame that fills the window; subclasses such as VideoViewer add their content to it.
     */
    protected SimpleInternalFrame sif;

    /**
     * Last mouse press, kept as the reference point for dragging.
     */
    private MouseEvent pressed;
    
    public ViewerWindow(final Component owner, String title) throws ViewerException
    {
        super(Util.getOwnerWindow(owner));

        /*
         * Wenn sich beim Besitzer die Eigenschaft "ancestor" oder "document"
         * ändert, soll auch das Fenster geschlossen werden.
         */
        final PropertyChangeListener ownerListener = new PropertyChangeListener()
        {
            // hört auf die Eigenschaften-Änderungen durch Doc
            public void propertyChange(PropertyChangeEvent event)
            {
                // A change of either property counts as the owner going away, so the window is
                // hidden and disposed; other changes are only logged.
                if (event.getPropertyName().equals("ancestor") || event.getPropertyName().equals("document"))
                {
                    // wenn Eltern weg muss Player weg
                    setVisible(false);
                    dispose();
                }
                else
                {
                    logger.info(owner.getClass() + " PropertyChangeEvent for property \""+event.getPropertyName()+"\"");
                }
            }
        };
        owner.addPropertyChangeListener(ownerListener);

        // Removed again when the window is closed, so the owner does not keep closed windows.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent event)
            {
                owner.removePropertyChangeListener(ownerListener);
            }
        });
        
        setLayout(new GridBagLayout());

        URL urlClose = 
            GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/close12_grey2.gif");
        
        URL urlRolloverClose = 
            GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/close12_grey2_light.gif");
        
        URL urlPressedClose = 
            GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/close12_grey2_dark.gif");
        
        JToolBar toolBar = 
            GaldalioInternalFrame.createLabeledIconButtonToolBar(
                new ImageIcon(urlClose), 
                new ImageIcon(urlRolloverClose), 
                new ImageIcon(urlPressedClose), 
                "",
                "",
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent theE)
                    {
                        // The close runs later on the event thread, after the button's action
                        // event has finished.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                logger.info("Viewer window is going to close!");
                                setVisible(false);
                                dispose();
                            }
                        });
                    }
                });
        
        // A null title is shown as a single space; the empty JPanel is the frame's first content.
        sif = new SimpleInternalFrame(
            null, 
            (title != null ? title : " "), 
            toolBar, new JPanel(),
            false);

        GridBagConstraints gbc = new GridBagConstraints();

        // Fill in both directions with weight 1, so the frame takes all the space of the window.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;

        getContentPane().add(sif, gbc);
        
        // The maximum size is the owner's size at construction time and is not updated later.
        getContentPane().setMaximumSize(owner.getSize());
        
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                pressed = e;
            }
        });
        addMouseMotionListener(new MouseMotionAdapter()
        {
            private Point location;
            public void mouseDragged(MouseEvent theE)
            {
                // getLocation(Point) fills the existing point, so no new Point is made on each
                // drag event.
                location = getLocation(location);
                // Example: window at x=100, press at x=40, drag event at x=50 moves the window to
                // 110, keeping the pressed spot under the mouse.
                int x = location.x - pressed.getX() + theE.getX();
                int y = location.y - pressed.getY() + theE.getY();
                setLocation(x,y);
            }
        });
    }

    private static final Logger logger = LoggerFactory.getLogger(ViewerWindow.class);

}
