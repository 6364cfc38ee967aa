/*
 * Handles the notes Ajax requests of a logged-in user and writes JSON replies. Each handler first
 * calls getUser, which writes a failure reply and returns null when there is no session or no
 * user; the handler then passes the user's uid and domain to NoteService for the query or change.
 * Replies go out through write as text/plain UTF-8: writeNotes for lists (ret_code, total, notes),
 * writeOk for one note or none, and listType for category names. noteSave and delete check that
 * both uid and domain match before touching a note found by id.
 */
package dorvetix.note;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.Util;
import dorvetix.web.MailSession;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

/**
 * 便签的 ajax 请求。结果写成 JSON: {"ret_code":0, "notes":[{id, content, type, emailInformation,
 * createdate, createdate_long}], ...}。
 */
public class NoteAjax
{
    /**
     * One service instance is shared by all requests; the class keeps no per-user state.
     */
    private static NoteService s_service = new NoteServiceImpl();

    private static UserInfo getUser(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        MailSession ms = WebUtil.getms(request, response);
        if (ms == null)
        {
            // No session gives "info.nologin", while a session without a user gives
            // "info.loginfail" below; in both cases the caller must stop, because a reply has
            // already been written.
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return null;
        }
        if (ms.userinfo == null)
        {
            AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
            return null;
        }
        return ms.userinfo;
    }

    /**
     * Null fields become "", and a missing date gives createdate "" and createdate_long 0, so
     * every key is always present.
     */
    private static JSONObject toJson(Note note) throws JSONException
    {
        JSONObject jo = new JSONObject();
        jo.put("id", note.getId() == null ? "" : note.getId());
        jo.put("content", note.getContent() == null ? "" : note.getContent());
        jo.put("type", note.getType() == null ? "" : note.getType());
        jo.put("emailInformation", note.getEmailInformation() == null ? "" : note.getEmailInformation());
        Date d = note.getCreatedate();
        jo.put("createdate", d == null ? "" : Util.formatDateNormal(d, "yyyy-MM-dd HH:mm:ss"));
        jo.put("createdate_long", d == null ? 0 : d.getTime());
        return jo;
    }

    /**
     * A null list gives an empty array and total 0; total is the size of this array only, not a
     * count across pages.
     */
    private static void writeNotes(HttpServletResponse response, List notes) throws IOException
    {
        JSONObject jo = new JSONObject();
        try
        {
            JSONArray ja = new JSONArray();
            if (notes != null)
            {
                for (int i = 0; i < notes.size(); i++)
                {
                    ja.put(toJson((Note) notes.get(i)));
                }
            }
            jo.put("ret_code", 0);
            jo.put("total", ja.length());
            jo.put("notes", ja);
        }
        catch (JSONException e)
        {
            // On a JSONException the partly filled object is still written.
            e.printStackTrace();
        }
        write(response, jo);
    }

    private static void write(HttpServletResponse response, JSONObject jo) throws IOException
    {
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(jo.toString());
    }

    private static void writeOk(HttpServletResponse response, Note note) throws IOException
    {
        JSONObject jo = new JSONObject();
        try
        {
            jo.put("ret_code", 0);
            if (note != null)
                jo.put("note", toJson(note));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        write(response, jo);
    }

    /**
     * A missing parameter becomes "", so handlers test equals("") and never see null.
     */
    private static String param(HttpServletRequest request, String name)
    {
        String v = WebUtil.getParameter(request, true, name);
        return v == null ? "" : v;
    }

    /**
     * 新建或修改便签。参数: id(修改时), content, notetype (分类; "type" 已是 ajax 请求类型), emailInformation。
     */
    public static void noteSave(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        UserInfo userinfo = getUser(request, response);
        if (userinfo == null)
            return;
        String id = param(request, "id");
        Note note = null;
        if (!id.equals(""))
        {
            note = s_service.findById(id);
            // Ownership needs both uid and domain to match; a note owned by another user is
            // refused without changing it.
            if (note != null && !(userinfo.getUid().equals(note.getUseruid()) && userinfo.domain.equals(note.getUserdomain())))
            {
                AjaxUtil.ajaxFail(request, response, "info.noright", null);
                return;
            }
        }
        // bNew is also true when an id was given but no note with that id exists; the note is then
        // created under the client's id instead of a new SNO. For example, an unknown id "abc"
        // creates note "abc".
        boolean bNew = note == null;
        if (bNew)
        {
            note = new Note();
            note.setId(id.equals("") ? Util.getSNO() : id);
            note.setCreatedate(new Date());
            note.setUseruid(userinfo.getUid());
            note.setUserdomain(userinfo.domain);
        }
        // Content, type and emailInformation are always overwritten, so a parameter missing from
        // the request clears that field to "".
        note.setContent(param(request, "content"));
        note.setType(param(request, "notetype"));
        note.setEmailInformation(param(request, "emailInformation"));
        if (bNew)
            s_service.add(note);
        else
            s_service.update(note);
        writeOk(response, note);
    }

    /**
     * 邮件便签: 按 emailInformation 找到该邮件的便签, 有则修改, 没有则新建; 内容为空时清除该便签与邮件的关联。
     */
    public static void noteSave2(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        UserInfo userinfo = getUser(request, response);
        if (userinfo == null)
            return;
        String emailInformation = param(request, "emailInformation");
        // A mail note needs its mail reference, so an empty one is refused before any lookup.
        if (emailInformation.equals(""))
        {
            AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
            return;
        }
        String content = param(request, "content");
        Note note = s_service.findByEmailInformation(emailInformation, userinfo.getUid(), userinfo.domain);
        if (note == null)
        {
            if (content.equals(""))
            {
                // No existing note and nothing to save: the reply is ret_code 0 with no note.
                writeOk(response, null);
                return;
            }
            note = new Note();
            note.setId(Util.getSNO());
            note.setCreatedate(new Date());
            note.setUseruid(userinfo.getUid());
            note.setUserdomain(userinfo.domain);
            note.setContent(content);
            note.setType(param(request, "notetype"));
            note.setEmailInformation(emailInformation);
            s_service.add(note);
        }
        else if (content.equals(""))
        {
            // Empty content on an existing mail note is passed to clearEmailInformation, and the
            // reply carries no note.
            s_service.clearEmailInformation(note);
            note = null;
        }
        else
        {
            note.setContent(content);
            String type = param(request, "notetype");
            // An empty notetype keeps the existing type, unlike noteSave, which overwrites it.
            if (!type.equals(""))
                note.setType(type);
            s_service.update(note);
        }
        writeOk(response, note);
    }

    public static void list(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        UserInfo userinfo = getUser(request, response);
        if (userinfo == null)
            return;
        // perpage and page go to the service as converted, and the service decides what they mean.
        int perpage = Util.getInt4String(param(request, "perpage"));
        int page = Util.getInt4String(param(request, "page"));
        writeNotes(response, s_service.list(userinfo.getUid(), userinfo.domain, perpage, page));
    }

    public static void findByType(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        UserInfo userinfo = getUser(request, response);
        if (userinfo == null)
            return;
        writeNotes(response, s_service.findByType(param(request, "notetype"), userinfo.getUid(), userinfo.domain));
    }

    /**
     * 参数 searchWord (或 keyword): 在内容和分类中查找。
     */
    public static void search(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        UserInfo userinfo = getUser(request, response);
        if (userinfo == null)
            return;
        String word = param(request, "searchWord");
        // keyword is used only when searchWord is empty.
        if (word.equals(""))
            word = param(request, "keyword");
        writeNotes(response, s_service.search(word, userinfo.getUid(), userinfo.domain));
    }

    /**
     * 参数 id (可多个, 或以 "," 分隔)。只删除本人的便签。
     */
    public static void delete(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        UserInfo userinfo = getUser(request, response);
        if (userinfo == null)
            return;
        String[] ids = request.getParameterValues("id");
        // Only a single value containing commas is split, so "a,b" becomes ["a", "b"]; several id
        // values are used as given.
        if (ids != null && ids.length == 1 && ids[0].indexOf(',') != -1)
            ids = ids[0].split(",");
        if (ids == null)
            ids = new String[0];
        java.util.ArrayList own = new java.util.ArrayList();
        for (int i = 0; i < ids.length; i++)
        {
            String id = ids[i].trim();
            // Blank entries, such as the middle one in "a,,b", are skipped.
            if (id.equals(""))
                continue;
            Note note = s_service.findById(id);
            // Unknown ids and ids of other users' notes are dropped without notice, and the reply
            // is still a success.
            if (note != null && userinfo.getUid().equals(note.getUseruid()) && userinfo.domain.equals(note.getUserdomain()))
                own.add(id);
        }
        // The array may be empty when no id passed the checks.
        s_service.deleteByIds((String[]) own.toArray(new String[own.size()]));
        writeOk(response, null);
    }

    public static void listType(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        UserInfo userinfo = getUser(request, response);
        if (userinfo == null)
            return;
        List types = s_service.listType(userinfo.getUid(), userinfo.domain);
        JSONObject jo = new JSONObject();
        try
        {
            JSONArray ja = new JSONArray();
            if (types != null)
            {
                for (int i = 0; i < types.size(); i++)
                {
                    Object t = types.get(i);
                    // Null entries are skipped, and every other entry is written as its toString.
                    if (t != null)
                        ja.put(t.toString());
                }
            }
            jo.put("ret_code", 0);
            jo.put("types", ja);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        write(response, jo);
    }

    public static void findByEmailInformation(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        UserInfo userinfo = getUser(request, response);
        if (userinfo == null)
            return;
        // An empty emailInformation is passed on unchanged; when no note is found, the reply has
        // only ret_code 0.
        Note note = s_service.findByEmailInformation(param(request, "emailInformation"), userinfo.getUid(), userinfo.domain);
        writeOk(response, note);
    }
}
