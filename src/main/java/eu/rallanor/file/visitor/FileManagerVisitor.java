package eu.rallanor.file.visitor;

import eu.rallanor.data.ObjectNew;
import eu.rallanor.messaging.data.UserMessage;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.task.data.Task;

/**
 * Visitor with one callback per kind of {@link FileManagerVisitable} item.
 */
public interface FileManagerVisitor
{

   /**
    * Overloads are chosen by the static type at the call site, so each visitable must pass itself
    * as its own concrete type.
    */
   void visit(ObjectNew object);
   
   void visit(UserMessage message);

   void visit(MapObject mapObject);

   void visit(Task task);

 
}
