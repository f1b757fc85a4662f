package app.bundle;

import android.os.Bundle;

/**
 * A bundle consumer.
 */
public interface BundleConsumer {

    /**
     * Single callback taking the Bundle; implementations decide what to read from it.
     */
    void handle(Bundle bundle);

}
