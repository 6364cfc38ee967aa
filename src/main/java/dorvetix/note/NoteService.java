/*
 * Declares note storage: adding, updating, deleting by ids, finding by id, content, type or email
 * information, listing with optional paging, searching, listing types and migrating. Most lookups
 * are scoped by a user uid plus user domain.
 */
package dorvetix.note;

import java.util.List;

/**
 * 便签的存取。
 */
public interface NoteService
{
    void add(Note note);

    void clearEmailInformation(Note note);

    void deleteByIds(String[] ids);

    List findByContent(String content, String useruid, String userdomain);

    Note findById(String id);

    List findByType(String type, String useruid, String userdomain);

    void update(Note note);

    List list(String useruid, String userdomain);

    List list(String useruid, String userdomain, int perpage, int page);

    List search(String searchWord, String useruid, String userdomain);

    Note findByEmailInformation(String emailInformation, String useruid, String userdomain);

    List listType(String useruid, String userdomain);

    void migrate(List notes) throws Exception;
}
