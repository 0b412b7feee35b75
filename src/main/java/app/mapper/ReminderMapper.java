/*
 * Copies LanguageWidget.LanguageOption values into CodeNameOption objects, carrying over only the
 * code and the name; mapAll does this for each option in order.
 */
package app.mapper;

import java.util.ArrayList;
import java.util.List;

import app.form.LanguageWidget;
import app.model.CodeNameOption;

public class ReminderMapper implements ListMapper<LanguageWidget.LanguageOption, CodeNameOption> {
    @Override
    public List<CodeNameOption> mapAll(List<LanguageWidget.LanguageOption> source) {
        List<CodeNameOption> list = new ArrayList<>();
        // A null list gives an empty list. Null options are skipped because toReminder returns
        // null for them.
        if(source != null) {
            for (LanguageWidget.LanguageOption record : source) {
                CodeNameOption option = this.toReminder(record);
                if(option != null){
                    list.add(option);
                }
            }
        }
        return list;
    }

    public CodeNameOption toReminder(LanguageWidget.LanguageOption option){
        if(option == null) return null;
        CodeNameOption codeName = new CodeNameOption();
        codeName.setCode(option.getCode());
        codeName.setName(option.getName());
        return codeName;
    }

}
