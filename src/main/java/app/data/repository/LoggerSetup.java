package app.data.repository;

import app.db.repo.dao.ColumnDao;
import app.geometry.window.KaiserWindow;

import java.util.Date;

/**
 * Holds no state; the constructor's computation is its only work.
 */
public class LoggerSetup implements ColumnDao<Date> {

    public LoggerSetup() {
        // The window of size 256 is computed on construction; its result is not kept.
        new KaiserWindow().window(256);
    }
}
