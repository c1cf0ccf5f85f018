/*
 * Holds a category's catId and catname pair; DatabaseAdapter2's category queries return
 * databaseObject_books entries instead of this type.
 */
package lanrevex.ir.libraryapp.utils;

public class databaseObject_category {
    private int catId;
    private String catname;

    public int getCatId() {
        return catId;
    }

    public String getCatname() {
        return catname;
    }

    public void setCatId(int catId) {
        this.catId = catId;
    }

    public void setCatname(String catname) {
        this.catname = catname;
    }

}
