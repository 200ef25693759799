package com.obnolin.gl20renderer;

/**
 * The anti-aliasing config chooser under the name the texture view uses.
 */
public class MultisampleConfigChooser extends AntiAliasingConfigChooser {
}
