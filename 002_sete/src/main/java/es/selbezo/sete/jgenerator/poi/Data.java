/*
 * Holds a node's title together with the sheet address and the row and column indices where it is
 * placed. Titles passed to the constructor or to setTitle have newlines turned into spaces and
 * runs of spaces collapsed.
 */
package es.selbezo.sete.jgenerator.poi;

public class Data {

	/**
	 * Set only through setAdress; it is never derived from the indices here.
	 */
	protected String adress;
	protected int sheetRowIndex;
	protected int sheetColIndex;
	protected String title;
	

	public Data() {
	}

	/**
	 * Turns tabs into spaces and collapses any run of spaces to one, so "a \t b" becomes "a b";
	 * null gives an empty string.
	 */
	public String removeBlancosYTabuladores(String s) {
		StringBuilder sb = new StringBuilder();
		if (s != null) {
			s = s.replace('\t', ' ');
			int size  = s.length();
			char cPrevious = '-';
			for (int i = 0; i < size; i++) {
				char c = s.charAt(i);
				if (' ' != cPrevious || c != ' ') {
					cPrevious = c;
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	
	Data(String title) {
		this.title = removeBlancosYTabuladores(title.replace('\n', ' '));
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title =  removeBlancosYTabuladores(title.replace('\n', ' '));
	}

	public String getAdress() {
		return adress;
	}

	public int getSheetRowIndex() {
		return sheetRowIndex;
	}
	
	public int getSheetColIndex() {
		return sheetColIndex;
	}

	public void setAdress(String adress) {
		this.adress = adress;
	}

	public void setSheetRowIndex(int sheetRowIndex) {
		this.sheetRowIndex = sheetRowIndex;
	}
	
	public void setSheetColIndex(int sheetColIndex) {
		this.sheetColIndex = sheetColIndex;
	}
}
