/*
 * Base class giving subclasses a scoped database connection. Each runWithDbConn or callWithDbConn
 * call attaches a connection from the DataSource to ActiveJDBC's Base if none is attached, runs
 * the work, and closes the connection in a finally block if this call attached it, so a nested
 * call leaves the outer call's connection open.
 */
package de.galdalio.trainer.db;

import java.util.function.Supplier;

import javax.sql.DataSource;

import org.javalite.activejdbc.Base;

public abstract class DbAccessModel {

    private final DataSource dataSource;

    public DbAccessModel(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    protected void runWithDbConn(Runnable runnable) {
        callWithDbConn(() -> {
            runnable.run();
            return null;
        });
    }

    protected <T> T callWithDbConn(Supplier<T> supplier) {
        // Open connection short and always
        boolean opened = openDbConn();
        try {
            return supplier.get();
        } finally {
            if (opened) {
                closeDbConn();
            }
        }
    }

    private boolean openDbConn() {
        if (!Base.hasConnection()) {
            Base.open(dataSource);
            return true;
        }
        return false;
    }

    private void closeDbConn() {
        if (Base.hasConnection()) {
            Base.close();
        }
    }

}
