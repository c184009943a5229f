// Stands in for ShowcaseView's view API (com.github.amlcurran.showcaseview), not served on Maven in the form the code uses.
package com.github.amlcurran.showcaseview;

import com.github.amlcurran.showcaseview.targets.Target;

public interface ShowcaseView {

    void show();

    void hide();

    void setShowcase(Target target, boolean animate);

    boolean hasShowcaseView();
}
