/*
 * Estimates a leakage figure by subtracting weighted counts of correlations, listenings and
 * receive points from a fixed 5.2. The weight for receive points is chosen by a digit test on the
 * device id.
 */
package app.pipe.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LeakCalculator {

    private Logger log = LoggerFactory.getLogger(LeakCalculator.class);

    /**
     * Looks at the sixth character from the right of the decimal string. For example, 612345 gives
     * true, 123456 gives false, and any string shorter than six characters gives false.
     */
    private boolean isSixthDigitSix(int number) {
        String number_str = number + "";
        if (number_str.length() < 6) {
            return false;
        }
        return '6' == number_str.charAt(number_str.length() - 6);
    }

    public double computeLeakage(int completedCorrelations, int completedListenings, long receivePointsAmt, int deviceId) {
        log.info("Count of completed correlations {}, completed listenings {}, and receive points {}", completedCorrelations, completedListenings, receivePointsAmt);

        if (completedListenings < 0 || completedCorrelations < 0 || receivePointsAmt < 0) {
            throw new IllegalArgumentException("completed correlations or listenings or receive points cannot be negative.");
        }
        double leak_velocity = 5.2;
        double corr_loss = 0.0016250000000000001;
        double listening_loss = 0.00026000000000000003;

        // No lower bound is applied. For example, 100 correlations and 1000 listenings with no
        // receive points give 5.2 - (0.1625 + 0.26) = 4.7775.
        return leak_velocity - (completedCorrelations * corr_loss +
                completedListenings * listening_loss + receivePointsAmt * getLeakFactor(deviceId));
    }

    public double getLeakFactor(int deviceId) {
        if (isSixthDigitSix(deviceId)) {
            return 8.450000000000001e-07;
        } else {
            return 4.55e-07;
        }
    }

}
