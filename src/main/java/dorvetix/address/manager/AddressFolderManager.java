package dorvetix.address.manager;

import dorvetix.addressbook.AddressFolder;

/**
 * Storage of the folder tree of an address book kept in the database (AddressList.dataType
 * "database").
 */
public interface AddressFolderManager {
	/** stores a new folder (its id, parent id pid, name and owner) */
	public void addAddressFolderTreeNode(AddressFolder af);

	/** removes the folder of this id of the owner, with its sub-folders and addresses */
	public void delAddressFolderTreeNodeById(String folderid, String username, String domain, String folderType);
}
