/*
 * Entry point of the desktop download utility: it picks the service base URL from the first
 * command-line argument, builds the applet, hosts it in a fixed-size window and then starts it.
 * The base URL is stored through the static ServiceApiCaller.setBaseUrl before the applet is
 * created. A listener handles every close. When the applet reports status 1 or 2 for a combo
 * certificate download, the listener shows an error and keeps the window open. Otherwise it asks
 * for confirmation before calling System.exit.
 */
package com.aldenor;

import com.aldenor.bo.ServiceApiCaller;
import com.aldenor.util.ReadResourceUtil;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class DownloadDscJFrame extends JFrame {

    /**
     * Loads the title-bar icon from the root of the classpath.
     */
    public DownloadDscJFrame() throws HeadlessException {
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/fav_2_8_17.png")));
    }

    public static void main(String[] args) {
        String env = null;
        // With no argument the production URL is used; otherwise the first argument is compared
        // case-insensitively against known names, and "local" reads the dev property key.
        if (args.length < 1) {
            ServiceApiCaller.setBaseUrl(ReadResourceUtil.getPropertyValue("service.base.url.prod"));
            env = "prod";
        } else {
            env = args[0];

            if (env.equalsIgnoreCase("test")) {
                ServiceApiCaller.setBaseUrl(ReadResourceUtil.getPropertyValue("service.base.url.test"));
            } else if (env.equalsIgnoreCase("local")) {
                ServiceApiCaller.setBaseUrl(ReadResourceUtil.getPropertyValue("service.base.url.dev"));
            } else if (env.equalsIgnoreCase("uat")) {
                ServiceApiCaller.setBaseUrl(ReadResourceUtil.getPropertyValue("service.base.url.uat"));
            } else if (env.equalsIgnoreCase("preprod")) {
                ServiceApiCaller.setBaseUrl(ReadResourceUtil.getPropertyValue("service.base.url.preprod"));
            } else if (env.equalsIgnoreCase("prod")) {
                ServiceApiCaller.setBaseUrl(ReadResourceUtil.getPropertyValue("service.base.url.prod"));
            } else {
                // Any other value is taken as the base URL itself, so a full URL can be passed on
                // the command line to reach a service not named in the properties.
                ServiceApiCaller.setBaseUrl(env);
            }

        }

        // The applet is initialised before the frame is built and packed around it.
        final DownloadDscJApplet applet = new DownloadDscJApplet();
        applet.init();
        final DownloadDscJFrame frame = new DownloadDscJFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(applet);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        frame.setResizable(false);
        frame.getContentPane().setBackground(Color.white);
        frame.setTitle("Download Utility 3.6");

        // Replaces the EXIT_ON_CLOSE set above so the close button alone never ends the process;
        // exit happens only through System.exit in the listener below, which lets a pending
        // certificate or a No answer keep the window open.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // For combo certificates, warn about a still pending certificate before allowing exit
                if (applet.isComboCertificates() && !applet.isDownloadErrorExist()) {
                    int downloadStatus = applet.getComboDownloadStatus();

                    String msg1 = "Encryption Certificate is still pending. Please download the same";
                    String msg2 = "Signature Certificate is still pending. Please download the same";

                    // Status 1 or 2 only shows an error and returns, leaving the window open; any
                    // other status, including 0, falls through to the normal confirmation.
                    switch (downloadStatus) {
                        case 1:
                            JOptionPane.showMessageDialog(frame, msg1, "Error Message", JOptionPane.ERROR_MESSAGE);
                            break;

                        case 2:
                            JOptionPane.showMessageDialog(frame, msg2, "Error Message", JOptionPane.ERROR_MESSAGE);
                            break;

                        default:
                            int response = JOptionPane.showConfirmDialog(frame,
                                    "Are you sure you want to close Download Utility?",
                                    "Close Window?",
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE);
                            if (response == JOptionPane.YES_OPTION) {
                                System.exit(0);
                            }
                            break;

                    }
                } else {

                    int response = JOptionPane.showConfirmDialog(frame,
                            "Are you sure you want to close Download Utility?",
                            "Close Window?",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);

                    if (response == JOptionPane.YES_OPTION) {
                        System.exit(0);
                    }

                }
            }
        });

        // Started only after the close listener is registered.
        applet.start();

    }

}
