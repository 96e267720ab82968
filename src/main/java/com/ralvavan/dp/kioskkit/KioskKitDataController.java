/*
 * Manages the local SQLite database through ORMLite: it creates the Product, Issue and Title
 * tables on first open, drops and recreates all three when the declared schema version goes up,
 * and builds one DAO per entity on first request. The Issue DAO also resets a trigger the first
 * time it is built. Schema errors are rethrown as Android's unchecked SQLException, so opening the
 * helper fails rather than carrying on with a partial schema.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * {@link OrmLiteSqliteOpenHelper} permettant la gestion de sa base de donnée.
 * 
 */
class KioskKitDataController extends OrmLiteSqliteOpenHelper
{

    private static final String KioskKitDataBaseName = "kioskkit.db";
    /**
     * Raising this number makes the next open run onUpgrade, which wipes every stored product,
     * issue and title, because no data is migrated.
     */
    private static final int KioskKitDatabaseVersion = 27;

    /**
     * Each DAO stays null until its getter first builds it, and the same instance is returned
     * afterwards.
     */
    private SuperDao<Issue, String> issueDao;
    private SuperDao<Title, String> titleDao;
    private SuperDao<Product, String> productDao;

    /**
     * Constructeur.
     */
    public KioskKitDataController(Context context)
    {
        super(context, KioskKitDataBaseName, null, KioskKitDatabaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        try
        {
            TableUtils.createTable(connectionSource, Product.class);
            TableUtils.createTable(connectionSource, Issue.class);
            TableUtils.createTable(connectionSource, Title.class);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            // Wrapping in the unchecked android.database.SQLException is needed because the
            // overridden method cannot declare the checked java.sql.SQLException.
            throw new android.database.SQLException(e.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        try
        {
            // The true flag ignores errors such as a missing table, so dropping a table that was
            // never created does not abort the upgrade before the tables are rebuilt.
            TableUtils.dropTable(connectionSource, Product.class, true);
            TableUtils.dropTable(connectionSource, Issue.class, true);
            TableUtils.dropTable(connectionSource, Title.class, true);
            onCreate(database);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            throw new android.database.SQLException(e.toString());
        }
    }
    
    //
    // Getters
    //

    public SuperDao<Issue, String> getIssueDao()
    {
        // The trigger's drop then create statements run only when this DAO is first built for this
        // helper instance, so a trigger left by an earlier run is removed before it is created
        // again.
        if (issueDao == null)
        {
            issueDao = new SuperDao<>(getConnectionSource(), Issue.class);
            Trigger keepOldKindTrigger = new KeepOldKindValueTrigger();
            issueDao.execRaw(keepOldKindTrigger.getTriggerDrop());
            issueDao.execRaw(keepOldKindTrigger.getTriggerCreate());
        }

        return issueDao;
    }

    public SuperDao<Title, String> getTitleDao()
    {
        if (titleDao == null)
        {
            titleDao = new SuperDao<>(getConnectionSource(), Title.class);
        }

        return titleDao;
    }

    public SuperDao<Product, String> getProductDao()
    {
        if (productDao == null)
        {
            productDao = new SuperDao<>(getConnectionSource(), Product.class);
        }

        return productDao;
    }
}
