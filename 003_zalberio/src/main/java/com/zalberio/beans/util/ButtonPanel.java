package com.zalberio.beans.util;

/**
 * The OK and Cancel buttons of a window (action commands "ok" and "cancel").
 */
public class ButtonPanel extends OkCancelPanel {
}
