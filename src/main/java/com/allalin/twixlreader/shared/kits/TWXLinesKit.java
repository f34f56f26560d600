package com.allalin.twixlreader.shared.kits;

import com.allalin.twixlreader.shared.model.TWXLine;
import com.allalin.twixlreader.shared.model.pojo.TWXCollectionStylePojo;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;

import java.util.ArrayList;
import java.util.List;

public final class TWXLinesKit {

    private TWXLinesKit() {
    }

    /**
     * Lays the items out in lines of as many items as the style has columns; no items give no
     * lines.
     */
    public static List<TWXLine> renderLines(ArrayList<TWXContentItemPojo> contentItems, TWXCollectionStylePojo style, Object options) {
        // A column count below 1 is read as 1, so each item gets its own line.
        int columns = Math.max(1, style.getColumns());
        List<TWXLine> lines = new ArrayList<>();
        for (int i = 0; i < contentItems.size(); i++) {
            // Seven items in 3 columns give lines of 3, 3 and 1 items.
            if (i % columns == 0) {
                lines.add(new TWXLine());
            }
            lines.get(lines.size() - 1).getItems().add(contentItems.get(i));
        }
        return lines;
    }
}
