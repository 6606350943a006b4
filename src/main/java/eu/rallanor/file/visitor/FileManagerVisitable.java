package eu.rallanor.file.visitor;

/**
 * An item that can be handed to a {@link FileManagerVisitor}.
 */
public interface FileManagerVisitable
{
   /**
    * The parameter is the visitor that receives this item; implementations call back the visit
    * overload that matches their own type.
    */
   public void accept(FileManagerVisitor visitable);
}
