/*
 * Implements a Swing Popup as a JWindow holding a 64-swatch palette between an automatic button
 * and a details button, and reports the chosen Color to one ColorSelectionListener. The
 * constructor builds and packs the window at the given position. show makes it visible and starts
 * watching focus, and hide undoes both. Picking a swatch, pressing the automatic button (black),
 * or getting a non-null color from the JColorChooser each hide the popup before calling the
 * listener, so setListener must be called before the user can pick. Hover feedback comes from a
 * renderer that tracks the cell under the mouse and repaints the list when that cell changes.
 */
package com.garbemex.jmath.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Represents a simple panel that allows to pick various colors.
 */
public class ColorPicker extends Popup implements ListSelectionListener, WindowFocusListener {
    private JList list;
    private DefaultListModel listModel;
    private ColorSelectionListener listener;
    private JWindow win;
    private final Window base;

    public ColorPicker(Window base, String labelForAuto, String labelForDetails, int x, int y) {
        this.base = base;
        win = new JWindow(base);
        win.setLayout(new BorderLayout(5, 5));
        win.setLocation(x, y);
        win.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) win.setVisible(false);
            }
        });
        // Four levels per channel across three nested loops give 4×4×4 = 64 colors in red-major
        // order; index = r*16 + g*4 + b, so index 5 is r=0, g=1, b=1, which is (0, 86, 86).
        int[] levels = {0, 86, 170, 255};
        listModel = new DefaultListModel();
        for (int r = 0; r < 4; r++) {
            for (int g = 0; g < 4; g++) {
                for (int b = 0; b < 4; b++) {
                    listModel.addElement(new PickColor(new Color(levels[r], levels[g], levels[b])));
                }
            }
        }
        list = new JList(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        // Index 0 (black) starts selected; the selection listener is added only after this, so the
        // initial selection does not count as a pick.
        list.setSelectedIndex(0);
        list.addListSelectionListener(this);
        list.setVisibleRowCount(12);
        CellRenderer renderer = new CellRenderer();
        list.setCellRenderer(renderer);
        // Both registrations get the same handler instance, because getHandler creates it once and
        // caches it.
        list.addMouseMotionListener(renderer.getHandler(list));
        list.addMouseListener(renderer.getHandler(list));
        JScrollPane listScrollPane = new JScrollPane(list);
        JButton auto = new JButton(labelForAuto);
        auto.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hide();
                listener.valueChanged(Color.black);
            }
        });
        JButton other = new JButton(labelForDetails);
        other.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hide();
                // Passes null as the initial color and the literal "colordialog.title" as the
                // title; a cancelled chooser returns null, and the listener is then not called.
                Color newColor = JColorChooser.showDialog(base, "colordialog.title", null);
                if (newColor != null) {
                    listener.valueChanged(newColor);
                }
            }
        });
        auto.setBackground(Color.black);
        auto.setBorder(new LineBorder(Color.black, 1));
        auto.setForeground(Color.white);
        win.add(auto, BorderLayout.NORTH);
        win.add(listScrollPane, BorderLayout.CENTER);
        win.add(other, BorderLayout.SOUTH);
        win.pack();
    }

    public void show() {
        win.setVisible(true);
        // The focus listener is attached only while the popup is shown, so windowLostFocus closes
        // it when the user clicks elsewhere; hide detaches it again.
        win.addWindowFocusListener(this);
    }

    public void hide() {
        win.setVisible(false);
        win.removeWindowFocusListener(this);
    }

    public void setListener(ColorSelectionListener listener) {
        this.listener = listener;
    }

    class PickColor {
        private Color c;
        private boolean auto = false;

        public PickColor(Color c) {
            // A null color marks an automatic entry, drawn black and labelled "Automatic"; the
            // constructor's loops never pass null, so every palette cell has empty text.
            if (c == null) {
                this.auto = true;
                c = Color.black;
            }
            this.c = c;
        }

        public String toString() {
            if (auto) return "Automatic";
            return "";
        }
    }

    class CellRenderer extends DefaultListCellRenderer {
        /**
         * -1 means no cell is hovered; otherwise it holds the list index under the pointer, and
         * that cell is drawn with a black 2-pixel border.
         */
        private int hoverIndex = -1;
        private MouseAdapter handler;

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            c.setBackground(((PickColor) value).c);
            if (index != hoverIndex) {
                // Cells that are not hovered get a 2-pixel border in the parent's background
                // color, so every swatch keeps the same 14-pixel size whether hovered or not.
                c.setBorder(new LineBorder(list.getParent().getBackground(), 2));
            } else {
                c.setBorder(new LineBorder(Color.black, 2));
            }
            c.setPreferredSize(new Dimension(14, 14));
            return c;
        }

        public MouseAdapter getHandler(JList l) {
            if (handler == null) {
                handler = new HoverMouseHandler(l);
            }
            return handler;
        }

        class HoverMouseHandler extends MouseAdapter {
            private final JList list;

            public HoverMouseHandler(JList list) {
                super();
                this.list = list;
            }

            public void mouseExited(MouseEvent e) {
                setHoverIndex(-1);
            }

            public void mouseMoved(MouseEvent e) {
                int index = list.locationToIndex(e.getPoint());
                // locationToIndex returns the nearest cell even when the pointer is past the last
                // item, so the bounds check confirms the pointer is really inside that cell.
                setHoverIndex(list.getCellBounds(index, index).contains(e.getPoint()) ? index : -1);
            }

            private void setHoverIndex(int index) {
                // Skips the repaint while the pointer stays within the same cell, so the whole
                // list is not repainted on every mouse move.
                if (hoverIndex == index) {
                    return;
                }
                hoverIndex = index;
                list.repaint();
            }
        }
    }

    public void valueChanged(ListSelectionEvent e) {
        // A click reports the selection while adjusting and again on release; the last one picks.
        if (e.getValueIsAdjusting()) return;
        hide();
        listener.valueChanged(((PickColor) listModel.elementAt(list.getSelectedIndex())).c);
    }

    public void windowGainedFocus(WindowEvent e) {
    }

    public void windowLostFocus(WindowEvent e) {
        // Clicking outside the popup takes focus away from it and closes it.
        hide();
    }

    public interface ColorSelectionListener {
        public void valueChanged(Color color);
    }
}
