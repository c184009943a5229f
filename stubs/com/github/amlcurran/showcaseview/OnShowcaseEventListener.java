// Stands in for ShowcaseView's OnShowcaseEventListener (com.github.amlcurran.showcaseview).
package com.github.amlcurran.showcaseview;

public interface OnShowcaseEventListener {

    void onShowcaseViewHide(ShowcaseView showcaseView);

    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    void onShowcaseViewShow(ShowcaseView showcaseView);

    OnShowcaseEventListener NONE = new OnShowcaseEventListener() {
        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {
        }
    };
}
