/*
 * Keeps an ordered list of RepositoryUser objects plus a separate count. It serializes as an int
 * count followed by each user's attribute block, and read replaces the whole list.
 */
package oz.framework.repository;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public class UserList{

	private Vector users = new Vector();
	/**
	 * getUser and write are bounded by this count rather than by the vector's size.
	 */
	private int count = 0;

	public UserList(){}

	public void addUser(RepositoryUser user){
		users.addElement(user);
		count++;
	}

	/**
	 * An index outside 0..count-1 returns null instead of throwing.
	 */
	public RepositoryUser getUser(int number){
		if(number > -1 && number < count)
			return (RepositoryUser)users.elementAt(number);
		else
			return null;
	}

	public int getCount(){ return count; }

	/**
	 * Returns null, not an empty array, when there are no users.
	 */
	public OZRepositoryUser[] getUserArray(){
		OZRepositoryUser[] ule = null;
		int ns = users.size();
		if(ns > 0){
			ule = new OZRepositoryUser[ns];
			for(int i=0; i<ns; i++){
				ule[i] = (OZRepositoryUser)users.elementAt(i);
			}
		}
		return ule;
	}

	/**
	 * count is taken from the stream before any user is read, and each user reads its own
	 * attribute block in turn.
	 */
	public void read(OZDataInputStream dis) throws IOException{
		int size = dis.readInt();
		this.count = size;
		this.users = new Vector();
		RepositoryUser user;
		for(int i=0; i<count; i++){
			user = new RepositoryUser();
			user.read(dis);
			users.addElement(user);
		}
	}

	public void write(OZDataOutputStream dos) throws IOException{
		dos.writeInt(count);
		for(int i=0; i<count; i++){
			((RepositoryUser)users.elementAt(i)).write(dos);
		}
	}

}
