/*
 * Bundles the daemon's main object and its windows so that processing code receives them as one
 * immutable value with generated getters. The progress-bar window is kept only when showPbar is
 * true.
 */
package fr.pelneno.gui;

import fr.pelneno.DemonMain;
import fr.pelneno.gui.visualEditor.DemonFrame;
import fr.pelneno.gui.visualEditor.FRM_ProgressBar;
import fr.pelneno.gui.windowBuilder.FRM_BusyFrame;

import lombok.Getter;

/**
 * Fenêtres du démon transmises aux traitements
 */
@Getter
public class DaemonGuiTools {

    private final DemonMain demonMain;
    private final DemonFrame daemonFrame;
    /**
     * null sauf si la barre de progression est demandée (showPbar)
     */
    private final FRM_ProgressBar progressBarFrame;
    private final FRM_BusyFrame busyFrame;

    public DaemonGuiTools(DemonMain demonMain, DemonFrame daemonFrame, FRM_ProgressBar progressBarFrame, FRM_BusyFrame busyFrame, boolean showPbar) {
        this.demonMain = demonMain;
        this.daemonFrame = daemonFrame;
        // Callers must check getProgressBarFrame for null, since the window is dropped when
        // showPbar is false.
        this.progressBarFrame = showPbar ? progressBarFrame : null;
        this.busyFrame = busyFrame;
    }
}
