// Stand-in for the host platform's base-data fuzzy search listener (the stand-in raises no search).
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {

    void handleData(BasedataFuzzySearchEvent e);
}
