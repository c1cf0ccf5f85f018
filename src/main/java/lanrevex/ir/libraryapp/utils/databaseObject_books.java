/*
 * Plain holder that DatabaseAdapter2 fills from booksTable and downloadedBooks rows. The same
 * class also carries category entries: id then holds catId and namefa holds catname, while the
 * other text fields stay null. Nothing here checks or converts values; each setter stores its
 * argument as given.
 */
package lanrevex.ir.libraryapp.utils;

public class databaseObject_books {
    private int id;
    /**
     * Holds the stored favorite value; getFavoriteBooks selects only rows where it equals 1, and
     * updateFavorite writes it to both tables.
     */
    private int favorite;
    /**
     * Never read from or written to the database. It is 0 on book rows and set to 1 by the
     * adapter's category readers.
     */
    private int type;
    /**
     * Refers to the category by its catId value, the same number the category entries carry in id.
     */
    private int category;
    private String namefa;
    private String nameEn;
    private String writer;
    private String translator;
    private String description;
    private String filename;
    private String link1;
    private String image;

    public int getId() {
        return id;
    }

    public int getFavorite() {
        return favorite;
    }

    public int getType() {
        return type;
    }

    public int getCategory() {
        return category;
    }

    public String getNamefa() {
        return namefa;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getWriter() {
        return writer;
    }

    public String getTranslator() {
        return translator;
    }

    public String getDescription() {
        return description;
    }

    public String getFilename() {
        return filename;
    }

    public String getLink1() {
        return link1;
    }

    public String getImage() {
        return image;
    }


    public void setId(int id) {
        this.id = id;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setNamefa(String namefa) {
        this.namefa = namefa;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    public void setTranslator(String translator) {
        this.translator = translator;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }



    public void setLink1(String link1) {
        this.link1 = link1;
    }

    public void setImage(String image) {
        this.image = image;
    }


}
