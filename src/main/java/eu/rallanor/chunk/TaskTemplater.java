package eu.rallanor.chunk;

import com.fasterxml.jackson.core.type.TypeReference;
import com.x5.template.Chunk;

import eu.rallanor.json.Json;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.unit.TaskUnitDataSource;
import eu.rallanor.task.unit.json.TaskUnit;

import java.io.IOException;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Fills the user's Chunk templates (task name, map number, icon, near-task text) from a task. The
 * tags are the task's fields under their server names, e.g. {$Name}, {$Description} or
 * {$Attributes.table.row.group.column}.
 */
@EBean
public class TaskTemplater {

    private static final TypeReference<Map<String, Object>> FIELDS_TYPE = new TypeReference<Map<String, Object>>() {
    };

    @Bean
    TaskDataSource mTaskDataSource;

    @Bean
    TaskUnitDataSource mTaskUnitDataSource;

    public String getFromTemplate(Task pTask, String pTemplate) {
        Chunk chunk = new Chunk();
        chunk.append(pTemplate);
        // The same field names the task is stored and sent with.
        Map<String, Object> fields = Json.mapper().convertValue(pTask, FIELDS_TYPE);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            chunk.set(field.getKey(), field.getValue());
        }
        return chunk.toString();
    }

    /**
     * Name of the task's unit of measurement; empty when the unit is not known here.
     */
    public String getUnitName(Task pTask) throws IOException {
        TaskUnit unit = mTaskUnitDataSource.getById(pTask.getMeasureUnit());
        return unit != null ? unit.name : "";
    }

    public int getTaskChildCount(Task pTask) {
        return (int) mTaskDataSource.getChildrenCount(pTask.localId);
    }

    /**
     * Units transported by the task's children, or by the task itself when it has none.
     */
    public double getUnitsTransported(Task pTask, int pChildCount) {
        if (pChildCount == 0) {
            return pTask.unitsTransported;
        }
        double transported = 0;
        for (Task child : mTaskDataSource.getChildren(pTask.localId)) {
            transported += child.unitsTransported;
        }
        return transported;
    }
}
