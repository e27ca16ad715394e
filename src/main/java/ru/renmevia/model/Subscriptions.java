/*
 * Four independent boolean flags, all false until set, with plain accessors.
 */
package ru.renmevia.model;

public class Subscriptions {

    boolean personal;

    boolean project;

    boolean service;

    /**
     * No setter here changes edited, so callers that alter the other flags must set it themselves
     * if they rely on it.
     */
    boolean edited;

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public boolean isService() {
        return service;
    }

    public void setService(boolean service) {
        this.service = service;
    }

    public boolean isProject() {
        return project;
    }

    public void setProject(boolean project) {
        this.project = project;
    }

    public boolean isPersonal() {
        return personal;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }
}
