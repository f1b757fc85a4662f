/*
 * Runs when DeleteProjectTask finishes and switches to the default project through the fragment's
 * listener; while the fragment is detached the listener is null and nothing happens.
 */
package app.project;

import android.os.Bundle;

import app.bundle.BundleConsumer;

class ProjectDeleteCallback implements BundleConsumer {
    final ProjectFragment fragment;

    ProjectDeleteCallback(final ProjectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handle(Bundle bundle) {
        ProjectFragment.ProjectListener listener = fragment.listener;
        if (listener != null) {
            listener.onDefaultProjectSelected();
        }
    }
}
