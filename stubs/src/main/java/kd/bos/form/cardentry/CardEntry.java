// Stand-in for the platform class kd.bos.form.cardentry.CardEntry: an entry shown as cards.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
