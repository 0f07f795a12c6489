/*
 * Seeds one row each for UIDataClass, UIDataSourceClass and UIViewClass, with most columns left
 * null. It loads each row and saves it back unchanged, then reloads it. The checks confirm that
 * the null columns stay null and that the set values survive.
 */
package com.cynovan.util.db.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cynovan.util.db.TestDatabase;

import java.sql.Connection;

import org.junit.Test;

public class UIDataClassTest {
  /** A class loaded from a row with null columns and saved back keeps them null and its other values. */
  @Test
  public void savingBackKeepsNullColumnsNull() throws Exception {
    Connection connection = TestDatabase.create();
    // Only the key and a name or description are set, so every other column starts out null.
    connection.createStatement().execute("insert into UIDataClass (UIDataClassID, UIDataClassName) values (1000, 'Test')");
    connection.createStatement().execute("insert into UIDataSourceClass (UIDataSourceClassID) values (1000)");
    connection.createStatement().execute("insert into UIViewClass (UIViewClassID, UIViewClassDescription) values (1000, 'A test')");

    // Each load is followed straight away by a save, so any null turned into a default on the way
    // back is written to the row.
    UIDataClass.load(connection, 1000).save(connection);
    UIDataSourceClass.load(connection, 1000).save(connection);
    UIViewClass.load(connection, 1000).save(connection);

    // Reloading from the database checks the stored values, not the objects that were saved.
    UIDataClass data = UIDataClass.load(connection, 1000);
    assertEquals("Test", data.getName());
    assertNull(data.getDescription());
    assertNull(data.getFKColumnName());
    assertNull(UIDataSourceClass.load(connection, 1000).getName());
    UIViewClass view = UIViewClass.load(connection, 1000);
    assertEquals("A test", view.getDescription());
    assertNull(view.getViewName());
  }
}
