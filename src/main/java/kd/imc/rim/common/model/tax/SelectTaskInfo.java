/*
 * Plain mutable holder for five string values: title, close-callback key, click class name, task
 * type and request body. It can be filled all at once through the five-argument constructor, or
 * field by field through setters after the empty constructor. Nothing is validated, so any value
 * may be null.
 */
package kd.imc.rim.common.model.tax;

public class SelectTaskInfo {

    private String title;

    private String closeCallBackKey;

    private String clickClassName;

    private String taskType;

    private String requestBody;

    /**
     * Arguments are positional and taskType comes before requestBody, so callers must follow this
     * order, not the order of the getters below.
     */
    public SelectTaskInfo(String title, String closeCallBackKey, String clickClassName, String taskType, String requestBody) {
        this.title = title;
        this.closeCallBackKey = closeCallBackKey;
        this.clickClassName = clickClassName;
        this.taskType = taskType;
        this.requestBody = requestBody;
    }
    public SelectTaskInfo() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCloseCallBackKey() {
        return closeCallBackKey;
    }

    public void setCloseCallBackKey(String closeCallBackKey) {
        this.closeCallBackKey = closeCallBackKey;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
}
