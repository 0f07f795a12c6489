/*
 * Builds account "Acme" as its own parent, with one child "Acme East" and a user "acme". The tree
 * is loaded once as admin and once as acme. For admin, Acme must be the root's first child; for
 * acme, Acme is the root. Either way it shows once, with exactly its one real child. Every
 * statement made through the tracked connection, the test's own included, must be closed at the
 * end.
 */
package com.cynovan.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynovan.util.db.tree.WPTreeNode;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WPTreeTest {
  @Test
  public void topAccountThatIsItsOwnParentIsShownOnce() throws Exception {
    List<Statement> made = new ArrayList<>();
    Connection connection = TestDatabase.tracking(TestDatabase.create(), made);
    Statement s = connection.createStatement();
    s.executeUpdate("insert into UIAccount (AccountName) values ('Acme')");
    // This relies on the new account getting ID 2, after the seeded account 1. Making it its own
    // parent is the case under test.
    s.executeUpdate("update UIAccount set UIParentAccountID = 2 where UIAccountID = 2");
    s.executeUpdate("insert into UIAccount (UIParentAccountID, AccountName) values (2, 'Acme East')");
    s.executeUpdate("insert into UIUserData (UIAccountID, UserName, LoginPassword) values (2, 'acme', 'acme')");
    s.close();

    for (String user : new String[] { "admin", "acme" }) {
      WPTree tree = new WPTree();
      assertTrue(tree.load(connection, user));
      WPTreeNode acme = "admin".equals(user) ? tree.getRoot().getChild(0) : tree.getRoot();
      assertEquals("Acme", acme.toString());
      assertEquals(1, acme.getCountChildren());
      assertEquals("Acme East", acme.getChild(0).toString());
    }
    assertEquals(0, TestDatabase.open(made));
  }
}
