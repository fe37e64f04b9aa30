/*
 * Base class giving subclasses a scoped database connection. Each runWithDbConn or callWithDbConn
 * call attaches a connection from the DataSource to ActiveJDBC's Base if none is attached, runs
 * the work, and closes the attached connection in a finally block.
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
        openDbConn();
        try {
            return supplier.get();
        } finally {
            closeDbConn();
        }
    }

    private void openDbConn() {
        if (!Base.hasConnection()) {
            Base.open(dataSource);
        }
    }

    private void closeDbConn() {
        if (Base.hasConnection()) {
            Base.close();
        }
    }

}
