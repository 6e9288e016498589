package syronor.togabito.model;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.TreeMap;

import syronor.togabito.NLog;

/**
 * ファイル読み込みクラス
 * Script load class.
 */
public class Script {
    private Context context;
    //解析スクリプト
    ArrayList<String> parcedData = new ArrayList<String>();
    //TOP行（ラベル)
    TreeMap<String, Integer> labelList = new TreeMap<String, Integer>();
    //TOP行のコール番号
    ArrayList<Integer> labelIndex = new ArrayList<Integer>();
    ArrayList<String> labelTitle = new ArrayList<String>();
    private String path = "";

    public Script(Context context) {
        this.context = context;
    }

    /**
     * ファイル内容をメンバー変数に格納
     * Get script data.
     * @param fileData Script.
     */
    public void parceData(ArrayList<String> fileData) {
        // All four lists are cleared so that a second call replaces the earlier script instead of
        // appending to it.
        parcedData.clear();
        labelList.clear();
        labelIndex.clear();
        labelTitle.clear();
        for (int i = 0; i < fileData.size(); i++) {
            //テキスト解析
            //Text data analysis.
            String line = fileData.get(i);
            if (line.startsWith("#L(")) {
                //ラベル行はそのまま保存し、ラベル名と行番号をマップに保存
                //Keep the label line as is and save its name and line index to a map.
                parcedData.add(line);
                String tab = line.substring(1);
                // For "#L(start)" the tag is "start": the text between the first "(" and the first
                // ")". A label line with no ")" makes substring throw.
                String tag = tab.substring(tab.indexOf("(") + 1, tab.indexOf(")"));
                // i indexes both fileData and parcedData, because every line is kept. A duplicate
                // tag overwrites the earlier map entry, but labelIndex and labelTitle keep both.
                labelList.put(tag, i);
                labelIndex.add(i);
                labelTitle.add(tag);
            } else {
                //それ以外
                parcedData.add(line);
            }
        }

    }

    /**
     * ファイル読み込み
     * Load text file.
     * @param script File Path.
     * @return Text data.
     */
    public ArrayList<String> openFile(String script) {
        // The path is recorded before opening, so getPath returns it even when loading fails.
        path = script;
        ArrayList<String> resultData = new ArrayList<String>();
        InputStream inputStream = null;
        //Open text file.
        try {
            // Scripts are assets under script_sugotoku and are decoded as Shift_JIS.
            inputStream = context.getAssets().open("script_sugotoku/" + script + ".txt");
            BufferedReader buffer = new BufferedReader(  new InputStreamReader(inputStream, "SJIS"));
            // BufferedReaderが持つreadLineメソッドで一行を読み込む
            while (true) {
                String data = buffer.readLine();
                if (data == null) {
                    break;
                }
                resultData.add(data);
            }

            buffer.close();
        } catch (Exception e) {
            NLog.printStackTrace(e);

        }
        // This close also runs when reading failed partway.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            NLog.printStackTrace(e);
        }
        return resultData;
    }
    public String getPath(){
        return path;
    }
    /**
     * ファイル読み込み
     * Load xml file.
     * @return Xml file data.
     */
	public byte[] openXmlFile(){
        String directory=context.getPackageName();
        String XmlPath="/data/data/"+directory+"/shared_prefs/TOGABITO.xml";
        File file = new File(XmlPath);
        StringBuffer stringBuffer=new StringBuffer();;
        try {
            FileInputStream fis = new FileInputStream(file);

            // 内容を読み出す
            InputStreamReader isr = new InputStreamReader (fis, "UTF-8");

            BufferedReader br=new BufferedReader(isr);

            String line;
            // Each line is re-terminated with "\n" whatever the file used.
            while ((line = br.readLine()) != null) {
                stringBuffer.append(line);
                stringBuffer.append("\n");

            }
            br.close();

            isr.close();
            fis.close();

        } catch (FileNotFoundException e) {
            NLog.printStackTrace(e);
        } catch (UnsupportedEncodingException e) {
            NLog.printStackTrace(e);
        } catch (IOException e) {
            NLog.printStackTrace(e);
        }
       // A missing file yields an empty array.
       return stringBuffer.toString().getBytes();
    }

}
