package viewcompat;

import android.view.View;

// Listener of a view's state, implemented by app.banner.AbstractCallbackHandler
public interface ViewStateListener {
    void onCleared();

    void onViewChanged(View itemView);
}
