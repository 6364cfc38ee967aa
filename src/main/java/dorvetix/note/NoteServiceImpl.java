/*
 * Stores and reads notes in the t_note table over JDBC, and most queries are limited to one
 * useruid and userdomain pair. Each read copies every matching row into a new Note with the same
 * column mapping, and list, search and the find-by-text methods order results newest createdate
 * first. add, update, clearEmailInformation and migrate turn autocommit off, commit once at the
 * end and roll back on SQLException, while deleteByIds does neither. migrate uses the insert from
 * add but sends a whole list in batches inside one transaction. The class holds no fields, so
 * calls share no state and need no particular order.
 */
package dorvetix.note;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import brataren.bicall.Util;

/**
 * JDBC store for notes in t_note. Every method takes its own connection from DB and closes it in
 * finally. Read methods print errors and return what they had collected, which is a partial or
 * empty list, or null. add and update print, roll back and rethrow as RuntimeException;
 * clearEmailInformation prints and rolls back but does not rethrow.
 */
public class NoteServiceImpl implements NoteService
{
    /**
     * Inserts one note and commits it. createdate must be non-null because its getTime() builds
     * the SQL timestamp. A null there throws NullPointerException, which the SQLException handler
     * does not catch, so that path attempts no rollback.
     */
    public void add(Note note)
    {
        final String sql = "insert into t_note(content,type,emailInformation, createdate, useruid, userdomain,noteid) values(?, ?, ?, ?, ?, ?,?)";
        Connection conn = null;
        PreparedStatement pstmt = null;
        try
        {
            conn = DB.getConnection();
            // With autocommit off, the insert waits for the commit below, which lets the rollback
            // in the handler undo it.
            conn.setAutoCommit(false);
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, note.getContent());
            pstmt.setString(2, note.getType());
            pstmt.setString(3, note.getEmailInformation());
            pstmt.setTimestamp(4, new Timestamp(note.getCreatedate().getTime()));
            pstmt.setString(5, note.getUseruid());
            pstmt.setString(6, note.getUserdomain());
            String sno = note.getId();
            // A null, empty or whitespace-only id is replaced by Util.getSNO(). The chosen key is
            // only bound to the statement and is not set back on the note, so a caller who passed
            // a blank id cannot read the stored noteid from it.
            sno =(StringUtils.isBlank(sno)? Util.getSNO():sno);
            pstmt.setString(7,sno);
            pstmt.executeUpdate();
            conn.commit();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            try
            {
                conn.rollback();
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }
            // The method declares no checked exceptions, so the SQLException is wrapped, and the
            // caller receives it as the cause.
            throw new RuntimeException(e);
        }
        finally
        {
            DB.close(pstmt);
            DB.close(conn);
        }
    }

    /**
     * Blanks emailInformation on the row whose noteid equals note.getId(), and no other field of
     * the note is read. The column is set to an empty string rather than SQL NULL.
     */
    public void clearEmailInformation(Note note)
    {
        final String sql = "update t_note set emailInformation=? where noteid=?";
        Connection conn = null;
        PreparedStatement pstmt = null;
        try
        {
            conn = DB.getConnection();
            conn.setAutoCommit(false);
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, "");
            pstmt.setString(2, note.getId());
            pstmt.executeUpdate();
            conn.commit();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            try
            {
                conn.rollback();
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }
        }
        finally
        {
            DB.close(pstmt);
            DB.close(conn);
        }
    }

    /**
     * Deletes every row whose noteid matches any element of ids, using one statement with one
     * placeholder per id. An empty array returns before a connection is opened, and a null array
     * throws NullPointerException at the length check. Duplicate ids only repeat a condition.
     * Unlike the other writes, it neither changes autocommit nor commits, and a SQLException is
     * only printed.
     */
    public void deleteByIds(String[] ids)
    {
        if(ids.length==0)
        {
            return;
        }
        StringBuffer strb = new StringBuffer();
        strb.append("delete from t_note where ");
        // For three ids this builds "delete from t_note where noteid=? OR noteid=? OR noteid=?".
        // The second loop then binds ids[0..2] to parameters 1..3, because JDBC parameter indexes
        // start at 1.
        for (int i = 0; i < ids.length; i++)
        {
            if(i>0)
            {
                strb.append(" OR ");
            }
            strb.append("noteid=?");
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        try
        {
            conn = DB.getConnection();
            pstmt = conn.prepareStatement(strb.toString());
            for (int i = 0; i < ids.length; i++)
            {
                pstmt.setString(i + 1, ids[i]);
            }
            pstmt.executeUpdate();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            DB.close(pstmt);
            DB.close(conn);
        }
    }

    /**
     * Returns the user's notes whose content contains the given text, newest first. The handler
     * catches Exception, so any failure, even one partway through the rows, returns the notes read
     * so far.
     */
    public List findByContent(String content, String useruid, String userdomain)
    {
        final String sql = "select * from t_note where content like ? and useruid=? and userdomain=? ORDER BY createdate DESC";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Note> notes = new ArrayList<Note>();
        try
        {
            conn = DB.getConnection();
            pstmt = conn.prepareStatement(sql);
            // Wrapping the text in % lets LIKE match it anywhere in content. Any % or _ inside the
            // text also acts as a wildcard, and a null content becomes the pattern "%null%"
            // through Java string concatenation.
            content = "%" + content + "%";
            pstmt.setString(1, content);
            pstmt.setString(2, useruid);
            pstmt.setString(3, userdomain);
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                // findById, findByType, list, search and findByEmailInformation repeat this same
                // column mapping, so a new t_note column has to be added in all six places.
                Note note = new Note();
                note.setId(rs.getString("noteid"));
                note.setContent(rs.getString("content"));
                note.setType(rs.getString("type"));
                note.setEmailInformation(rs.getString("emailInformation"));
                note.setCreatedate(rs.getTimestamp("createdate"));
                note.setUseruid(rs.getString("useruid"));
                note.setUserdomain(rs.getString("userdomain"));
                notes.add(note);
            }
            return notes;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return notes;
        }
        finally
        {
            // Resources close in reverse order of opening. The finally block runs after the return
            // value has been chosen, so closing does not change the returned list.
            DB.close(rs);
            DB.close(pstmt);
            DB.close(conn);
        }
    }

    /**
     * Loads the note with the given noteid, or returns null when no row matches. The loop replaces
     * note on each row, so if several rows shared the id, the last one read would be returned.
     */
    public Note findById(String id)
    {
        final String sql = "select * from t_note where noteid=?";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Note note = null;
        try
        {
            conn = DB.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, id);
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                note = new Note();
                note.setId(rs.getString("noteid"));
                note.setContent(rs.getString("content"));
                note.setType(rs.getString("type"));
                note.setEmailInformation(rs.getString("emailInformation"));
                note.setCreatedate(rs.getTimestamp("createdate"));
                note.setUseruid(rs.getString("useruid"));
                note.setUserdomain(rs.getString("userdomain"));
            }
            return note;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return note;
        }
        finally
        {
            DB.close(rs);
            DB.close(pstmt);
            DB.close(conn);
        }
    }

    /**
     * Works like findByContent but matches type as a substring, so searching "work" also returns
     * notes whose type is "homework".
     */
    public List findByType(String type, String useruid, String userdomain)
    {
        final String sql = "select * from t_note where type like ? and useruid=? and userdomain=? ORDER BY createdate DESC";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Note> notes = new ArrayList<Note>();
        try
        {
            conn = DB.getConnection();
            pstmt = conn.prepareStatement(sql);
            type = "%" + type + "%";
            pstmt.setString(1, type);
            pstmt.setString(2, useruid);
            pstmt.setString(3, userdomain);
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                Note note = new Note();
                note.setId(rs.getString("noteid"));
                note.setContent(rs.getString("content"));
                note.setType(rs.getString("type"));
                note.setEmailInformation(rs.getString("emailInformation"));
                note.setCreatedate(rs.getTimestamp("createdate"));
                note.setUseruid(rs.getString("useruid"));
                note.setUserdomain(rs.getString("userdomain"));
                notes.add(note);
            }
            return notes;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return notes;
        }
        finally
        {
            DB.close(rs);
            DB.close(pstmt);
            DB.close(conn);
        }
    }

    /**
     * Rewrites content, type and emailInformation of the row with the note's id, and leaves
     * createdate, useruid and userdomain as stored. The row count from executeUpdate is ignored,
     * so an id with no row changes nothing and raises nothing.
     */
    public void update(Note note)
    {
        final String sql = "update t_note set content=?,type=?,emailInformation=? where noteid=?";
        Connection conn = null;
        PreparedStatement pstmt = null;
        try
        {
            conn = DB.getConnection();
            conn.setAutoCommit(false);
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, note.getContent());
            pstmt.setString(2, note.getType());
            pstmt.setString(3, note.getEmailInformation());
            pstmt.setString(4, note.getId());
            pstmt.executeUpdate();
            conn.commit();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            try
            {
                conn.rollback();
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }
            // As in add, the caller receives the failure wrapped, after the rollback.
            throw new RuntimeException(e);
        }
        finally
        {
            DB.close(pstmt);
            DB.close(conn);
        }
    }

    /**
     * Passes 0 for both perpage and page, which selects the unpaged query.
     */
    public List list(String useruid, String userdomain)
    {
        return list(useruid, userdomain, 0, 0);
    }
    
    /**
     * Lists the user's notes in the given domain, newest first. Row mapping and the partial-result
     * error handling are the same as in findByContent.
     */
    public List list(String useruid, String userdomain, int perpage, int page)
    {
        String sql = null;
        // paging is switched off: the full list is always returned
        page =0;
        if (perpage != 0 && page != 0)
        {
            sql = "SELECT TOP " + perpage
                    + " * FROM t_note WHERE noteid NOT IN(SELECT TOP "
                    + perpage * (page - 1)
                    + " noteid FROM t_note where useruid=? and userdomain=?) ORDER BY createdate DESC";
        }
        else
        {
            sql = "select * from t_note where useruid=? and userdomain=? ORDER BY createdate DESC";
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Note> notes = new ArrayList<Note>();
        try
        {
            conn = DB.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, useruid);
            pstmt.setString(2, userdomain);
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                Note note = new Note();
                note.setId(rs.getString("noteid"));
                note.setContent(rs.getString("content"));
                note.setType(rs.getString("type"));
                note.setEmailInformation(rs.getString("emailInformation"));
                note.setCreatedate(rs.getTimestamp("createdate"));
                note.setUseruid(rs.getString("useruid"));
                note.setUserdomain(rs.getString("userdomain"));
                notes.add(note);
            }
            return notes;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return notes;
        }
        finally
        {
            DB.close(rs);
            DB.close(pstmt);
            DB.close(conn);
        }
    }

    /**
     * Finds the user's notes whose content or type contains searchWord, newest first.
     */
    public List search(String searchWord,String useruid, String userdomain)
    {
        // The user filter sits in a derived table because AND binds tighter than OR. In a flat
        // WHERE clause, "useruid=? and userdomain=? and content like ? or type like ?" would also
        // return other users' notes whose type matches.
        final String sql = "select * from (select * from t_note where useruid=? and userdomain=?) as t where content like ? or type like ? ORDER BY createdate DESC";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Note> notes = new ArrayList<Note>();
        try
        {
            conn = DB.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, useruid);
            pstmt.setString(2, userdomain);
            // Both patterns use the same word, and a null searchWord becomes "%null%".
            pstmt.setString(3, "%"+searchWord+"%");
            pstmt.setString(4, "%"+searchWord+"%");
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                Note note = new Note();
                note.setId(rs.getString("noteid"));
                note.setContent(rs.getString("content"));
                note.setType(rs.getString("type"));
                note.setEmailInformation(rs.getString("emailInformation"));
                note.setCreatedate(rs.getTimestamp("createdate"));
                note.setUseruid(rs.getString("useruid"));
                note.setUserdomain(rs.getString("userdomain"));
                notes.add(note);
            }
            return notes;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return notes;
        }
        finally
        {
            DB.close(rs);
            DB.close(pstmt);
            DB.close(conn);
        }
    }

    /**
     * Finds a note by its exact emailInformation among the user's notes. Rows arrive newest first
     * and the loop keeps overwriting note, so with several matches the oldest is returned, and
     * with none the result is null.
     */
    public Note findByEmailInformation(String emailInformation,String useruid,String userdomain)
    {
        final String sql = "select * from t_note where emailInformation=? and useruid=? and userdomain=? ORDER BY createdate DESC";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Note note = null;
        try
        {
            conn = DB.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, emailInformation);
            pstmt.setString(2, useruid);
            pstmt.setString(3, userdomain);
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                note = new Note();
                note.setId(rs.getString("noteid"));
                note.setContent(rs.getString("content"));
                note.setType(rs.getString("type"));
                note.setEmailInformation(rs.getString("emailInformation"));
                note.setCreatedate(rs.getTimestamp("createdate"));
                note.setUseruid(rs.getString("useruid"));
                note.setUserdomain(rs.getString("userdomain"));
            }
            return note;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return note;
        }
        finally
        {
            DB.close(rs);
            DB.close(pstmt);
            DB.close(conn);
        }
    }
    
    /**
     * Lists the distinct type values the user has stored. The query has no ORDER BY, so the order
     * is whatever the database returns, and a null type appears as a null element.
     */
    public List listType(String useruid,String userdomain)
    {
        final String sql = "select distinct(type) from t_note where useruid=? and userdomain=?";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<String> types = new ArrayList<String>();
        try
        {
            conn = DB.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, useruid);
            pstmt.setString(2, userdomain);
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                // Reading by index 1 works because the select list holds the single expression
                // distinct(type), and no column name has to be relied on.
                types.add(rs.getString(1));
            }
            return types;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return types;
        }
        finally
        {
            DB.close(rs);
            DB.close(pstmt);
            DB.close(conn);
        }
    }
    
    /**
     * Inserts a whole list with the statement from add, inside one transaction committed at the
     * end. Each note's id is used as given, with no Util.getSNO() fallback, and every element must
     * be a Note with a non-null createdate. A null list returns before a connection is opened.
     */
    public void migrate(List notes)throws Exception
    {
        final String sql = "insert into t_note(content,type,emailInformation, createdate, useruid, userdomain,noteid) values(?, ?, ?, ?, ?, ?,?)";
        Connection conn = null;
        PreparedStatement pstmt = null;
        if (notes == null)
        {
            return;
        }
        try
        {
            conn = DB.getConnection();
            conn.setAutoCommit(false);
            pstmt = conn.prepareStatement(sql);
            for (int i = 0; i < notes.size(); i++)
            {
                Note note = (Note) notes.get(i);
                pstmt.setString(1,note.getContent());
                pstmt.setString(2,note.getType());
                pstmt.setString(3,note.getEmailInformation());
                pstmt.setTimestamp(4,new Timestamp(note.getCreatedate().getTime()));
                pstmt.setString(5, note.getUseruid());
                pstmt.setString(6, note.getUserdomain());
                pstmt.setString(7, note.getId());
                pstmt.addBatch();
                // The batch is flushed at every multiple of 500 after the first. At i=500 it holds
                // indexes 0 to 500, which is 501 statements, and at i=1000 it holds the next 500.
                // Flushed rows are sent but stay uncommitted until the commit below.
                if (i != 0 && i % 500 == 0)
                {
                    pstmt.executeBatch();
                    pstmt.clearBatch();
                }
            }
            // Sends whatever is left after the last flush, for example indexes 1001 to 1199 of a
            // 1200-note list. When the last index was itself a flush point, such as a 501-note
            // list, nothing is queued here.
            pstmt.executeBatch();
            pstmt.clearBatch();
            conn.commit();
        }
        catch (SQLException e)
        {
            // A BatchUpdateException from executeBatch is also a SQLException, so a failed batch
            // rolls back every row sent before it as well.
            e.printStackTrace();
            try
            {
                conn.rollback();
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }
            // Like add and update, migrate rethrows after the rollback, so the caller
            // learns that the whole import was undone.
            throw e;
        }
        finally
        {
            DB.close(pstmt);
            DB.close(conn);
        }
    }
}
