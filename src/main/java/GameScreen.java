/*
 * Runs a tile-map adventure game with battles, shops and dialogs on one full-screen canvas. A
 * thread started by the constructor loops in run, about ten times a second: it handles at most one
 * pending key per press, picks the music, advances the update for the current screenState and
 * repaints. paint hands drawing to drawMode by state, then draws whichever transition is active
 * (the intro curtains, the zoom wipe in drawWipe, or the fade). Those transitions switch
 * screenState and trigger map loads when they finish. loadLevel builds the tile layers, walk grid
 * and actor list from MapData and the tables at the top, while updateGame moves actors, checks
 * door and event tiles, and runs scripted events that pan the camera, walk NPCs and open dialogs.
 * The per-state key handlers change the same shared fields the draw methods read, such as cursors,
 * panel positions and the bag array, and a record store holds the volume and a save record as
 * packed ints.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable {
   // per item: type, +life, +inner power, +attack, +defense, price
   int[][] itemStats = {{0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 1}, {1, 0, 0, 0, 0, 13}, {1, 0, 0, 0, 0, 35},
         {1, 0, 0, 0, 0, 70}, {1, 0, 0, 0, 0, 100}, {1, 0, 0, 0, 0, 150}, {1, 0, 0, 0, 0, 300},
         {2, 100, 0, 0, 0, 13}, {2, 130, 0, 0, 0, 25}, {2, 160, 0, 0, 0, 50}, {2, 190, 0, 0, 0, 100},
         {2, 210, 0, 0, 0, 150}, {2, 0, 30, 0, 0, 13}, {2, 0, 60, 0, 0, 25}, {2, 0, 90, 0, 0, 50},
         {2, 0, 120, 0, 0, 100}, {2, 0, 150, 0, 0, 150}, {2, 240, 170, 0, 0, 200}, {3, 0, 0, 10, 0, 15},
         {3, 0, 0, 25, 0, 30}, {3, 0, 0, 40, 0, 60}, {3, 0, 0, 55, 0, 90}, {3, 0, 0, 10, 0, 17},
         {3, 0, 0, 25, 0, 34}, {3, 0, 0, 40, 0, 68}, {3, 0, 0, 55, 0, 136}, {3, 0, 0, 100, 0, 500},
         {4, 0, 0, 100, 0, 500}, {4, 0, 0, 0, 20, 12}, {4, 0, 0, 0, 50, 24}, {4, 0, 0, 0, 80, 48},
         {4, 0, 0, 0, 100, 500}, {4, 0, 0, 0, 100, 500}};
   /**
    * One wrapped block of info lines per item. It is built once in loadLevel from itemDescs and
    * itemStats and shown beside the bag and shop lists.
    */
   String[][] itemInfo;
   /**
    * Parallel to itemNames; an empty entry makes the info block start straight with the stat
    * lines.
    */
   String[] itemDescs = {"\u8bd5\u6bd2\u5de5\u5177",
         "\u51e4\u51f0\u5c55\u7fc5\u5f62\u7684\u7389\u7c2a\uff0c\u662f\u5bab\u5973\u7684\u6bcd\u4eb2\u7559\u7ed9\u5979\u552f\u4e00\u7eaa\u5ff5\u54c1",
         "\u6512\u591a\u4e86\u5356\u5230\u8d27\u6808\u53bb\u80fd\u6362\u70b9\u94b1",
         "\u542c\u8bf4\u7687\u5bab\u91cc\u7684\u5c06\u519b\u5728\u6536\u96c6\u5175\u5668\uff0c\u5356\u7ed9\u4ed6\u770b\u770b",
         "\u624b\u5934\u7d27\u7684\u8bdd\u80fd\u5356\u6389\u5468\u8f6c\u4e00\u4e0b\u7ecf\u6d4e\u5371\u673a",
         "\u4e0d\u5e38\u89c1\u7684\u4e00\u79cd\u9576\u5d4c\u5728\u76d4\u7532\u4e0a\u7684\u88c5\u9970\u7269",
         "\u53ea\u5728\u9ad8\u5b98\u7684\u8170\u5e26\u6216\u5175\u5668\u4e0a\u624d\u70b9\u7f00\u84dd\u5b9d\u77f3\uff0c\u53ef\u89c1\u4ef7\u503c\u4e0d\u6590",
         "\u5341\u5206\u7f55\u89c1\u5c11\u6709\u7684\u5b9d\u77f3\uff0c\u4ef7\u503c\u8fde\u57ce", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
   /**
    * Bag slots, weaponId and armorId store indices into this array, and the same index selects the
    * row of itemStats and itemDescs, so all three must keep one order and length.
    */
   String[] itemNames = {"\u94f6\u9488", "\u767d\u7389\u7c2a", "\u8695\u8327", "\u72fc\u7259\u68d2", "\u591c\u660e\u73e0",
         "\u7d2b\u5b9d\u77f3", "\u84dd\u5b9d\u77f3", "\u7ea2\u5b9d\u77f3", "\u77ff\u6cc9\u6c34", "\u52a3\u9152",
         "\u82b1\u96d5\u9152", "\u5973\u513f\u7ea2", "\u91d1\u516d\u798f", "\u4f55\u9996\u4e4c",
         "\u884c\u519b\u4e38", "\u8fd8\u7075\u6c34", "\u5b9a\u795e\u9999", "\u4fee\u7f57\u7389",
         "\u7ea2\u96ea\u6563", "\u9752\u94a2\u5251", "\u6e05\u6e9f\u5251", "\u65ad\u5251", "\u8679\u6676\u5251",
         "\u9b3c\u5934\u5200", "\u96c1\u7fc5\u5200", "\u4e03\u661f\u5200", "\u78a7\u6c34\u5200",
         "\u9f99\u6cc9\u5251", "\u5b9a\u9f50\u5200", "\u5e03\u7532", "\u9501\u7532", "\u9f99\u7eb9\u94e0",
         "\u9ec4\u91d1\u94e0", "\u9f99\u888d"};
   /**
    * Read column by quest id. Row 2 is the NPC id that flashes on the big map while the quest is
    * open, row 6 is the storyTexts index of its hint, and row 7 is the storyTexts index of its
    * dialog. The length of row 0, two here, sets how many quest dialogs loadLevel parses.
    */
   int[][] questTable = {{8, 16}, {-1, 0}, {16, 16}, {-1, 14}, {-1, 13}, {-1, 14}, {24, 25}, {4, 8}};
   /**
    * Indexed [quest][page][speech][line]. loadLevel strips the leading speaker letter from the
    * first line of each speech.
    */
   String[][][][] questDialogs;
   /**
    * Has the same first three levels as questDialogs; each value is the speaker row taken from the
    * stripped letter, with 'A' as 0.
    */
   int[][][] questSpeakers;
   int[] monsterIds = {8, 14, 15, 17, 20, 23, 26, 28};
   int[][] pathXs = {{16, 13}, {5, 8, 8, 11}, {5, 5, 8}, {7, 3, 7, 4, 11, 11}, {12, 8, 8}, {8, 8}, {8, 8}, {3, 3, 12, 12}};
   int[][] pathYs = {{5, 5}, {13, 13, 17, 17}, {6, 10, 11}, {4, 5, 4, 8, 8, 6}, {11, 11, 14}, {8, 13}, {8, 13},
         {4, 9, 9, 4}};
   // dialog texts: a leading letter names the speaker, '$' separates speeches, '@' separates pages
   String[] storyTexts = {"\u8fdc\u5728\u4e5d\u9704\u4e91\u5916\u7684\u5929\u5bab\u5723\u5730\uff0c\u7389\u5e1d\u7684\u4e5d\u4f4d\u5973\u513f\u6709\u8bf4\u6709\u7b11\u7684\u5728\u201c\u7476\u6c60\u6d17\u6d74\u4e2d\u5fc3\u201d\u6d17\u6fa1\uff0c\u6b64\u65f6\u5979\u4eec\u6b63\u56f4\u4f5c\u4e00\u5708\u901a\u8fc7\u201c\u7b49\u79bb\u5b50\u901a\u900f\u955c\u201d\u89c2\u770b\u4eba\u95f4\u5730\u754c\uff0c\u773c\u524d\u7684\u4e00\u5e55\u4ee4\u4e5d\u4f4d\u516c\u4e3b\u9707\u60ca\uff0c\u53ea\u89c1\u4eba\u95f4\u72fc\u70df\u56db\u8d77\uff0c\u5200\u5149\u5251\u5f71\uff0c\u4e0d\u7528\u4efb\u4f55\u97f3\u54cd\u8bbe\u5907\u5c31\u80fd\u5728\u4e5d\u9704\u4e91\u5916\u542c\u5230\u6740\u58f0\u9635\u9635\uff0c\u89c1\u5230\u8fd9\u4e00\u5e55\u5fc3\u5730\u5584\u826f\u7684\u516d\u516c\u4e3b\u4e0d\u5fcd\u518d\u770b\u4e0b\u53bb\u4e86\uff0c\u4fbf\u626d\u5934\u95ee\u5979\u4eec\u7684\u5927\u59d0\uff1a\u4eba\u95f4\u4e3a\u4f55\u5982\u6b64\u81ea\u76f8\u6b8b\u6740\uff1f\u96be\u9053\u4ed6\u4eec\u90fd\u75af\u4e86\u4e0d\u6210\uff01\u5927\u59d0\u6df1\u6df1\u53f9\u4e86\u53e3\u6c14\u7b54\u5230\uff1a\u8fd8\u4e0d\u662f\u4eba\u7c7b\u7684\u5229\u76ca\u718f\u5fc3\uff0c\u8d2a\u5b57\u4f5c\u795f\u7684\u7ed3\u679c\u554a\uff01\u54ce\u2026\u2026\u53c8\u8981\u5929\u4e0b\u5927\u4e71\u4e86\uff01\u516d\u516c\u4e3b\u542c\u5b8c\u8d77\u8eab\u6012\u9053\uff1a\u96be\u9053\u5c31\u7531\u4ed6\u4eec\u8fd9\u6837\u4e0d\u6210\uff1f\u90a3\u4eba\u95f4\u5c82\u4e0d\u662f\u8981\u5927\u4e71\uff0c\u4e0d\u884c\uff0c\u6211\u5b9a\u8981\u4e0b\u754c\u7ba1\u4ed6\u4e00\u7ba1\uff01\u4e0d\u7b49\u51e0\u4f4d\u59d0\u59b9\u529d\u8bf4\uff0c\u516d\u516c\u4e3b\u9a7e\u4e91\u7fe9\u7fe9\u98de\u5411\u4eba\u95f4\u2026\u2026",
         "\u516d\u516c\u4e3b\u4e0b\u51e1\u6682\u4e14\u4e0d\u63d0\uff0c\u5148\u8bf4\u9f50\u56fd\u56fd\u541b\u9f50\u5ba3\u738b\uff0c\u591c\u91cc\u505a\u4e86\u4e2a\u5947\u602a\u7684\u68a6\uff0c\u68a6\u5230\u4e00\u6735\u5947\u5f02\u7684\u9c9c\u82b1\uff0c\u88ab\u5927\u96e8\u6dcb\u8fc7\u540e\uff0c\u8dd1\u5165\u7687\u5bab\u4e4b\u5185\uff0c \u60ca\u9192\u4e4b\u540e\u9f50\u5ba3\u738b\u4fbf\u5728\u5fa1\u4e66\u623f\u53ec\u89c1\u51e0\u4f4d\u8fd1\u81e3\u9053\u51fa\u6b64\u68a6\u540e\uff0c\u8ba9\u4ed6\u4eec\u89e3\u91ca\u539f\u7531\u2026\u2026",
         "A\u4f60\u4eec\u90fd\u77e5\u9053\u554a\uff0c\u8fd9\u671d\u9633\u6b63\u9662\u4e0d\u201c\u5e72\u51c0\u201d\u554a\uff01\u8fd9\u4e9b\u5e74\u6b7b\u4e86\u4e09\u4e2a\u5a18\u5a18\u4e86\uff0c\u5230\u73b0\u5728\u7a7a\u7740\u5df2\u7ecf\u4e09\u5e74\u4e86\uff0c\u96be\u9053\u8bf4\u5929\u4e0b\u5927\u4e71\u8981\u51fa\u5996\u7cbe\u4e48\uff1f\u54ea\u4f4d\u7231\u537f\u613f\u4e3a\u5be1\u4eba\u89e3\u68a6\uff1f\uff01$R\u6211\u53ef\u4e0d\u51fa\u53bb\u4e71\u8bf4\uff0c\u54ea\u53e5\u8bdd\u8bf4\u4e0d\u5bf9\u4e86\uff0c\u5c31\u8981\u627e\u960e\u738b\u7237\u559d\u8336\u53bb\u4e86\u3002$R\u81e3\u4f34\u541b\u738b\uff0c\u7f8a\u4f34\u864e\u554a\uff01",
         "\u6b21\u65e5\u5929\u8fd8\u6ca1\u4eae\uff0c\u9f50\u5ba3\u738b\u4fbf\u6765\u5230\u4e86\u4e1e\u76f8\u5e9c\uff0c\u89c1\u5927\u95e8\u7981\u95ed\uff0c\u4e5f\u4e0d\u987e\u4f8d\u536b\u680f\u7740\u4e86\uff0c\u64a4\u5f00\u5c06\u8863\u51a0\u4e0d\u6574\u7684\u664f\u5a74\u63a8\u4e0a\u4e86\u9a6c\uff0c\u4e00\u8def\u98de\u5954\u6765\u5230\u4e86\u82cd\u5c71\u781d\u7801\u5cad\u4e0b\u7684\u6851\u6797\u6751\u3002",
         "$I\u5927\u738b\uff0c\u6839\u636e\u6211\u6628\u591c\u89c2\u6d4b\u661f\u8c61\uff0c\u6211\u4eec\u672a\u6765\u7684\u56fd\u6bcd\u5c31\u85cf\u8eab\u5728\u6b64\u5730\uff0c\u60a8\u53ef\u4ee5\u56db\u5904\u95ee\u4e00\u4e0b\u6751\u6c11\u4eec\u662f\u5426\u77e5\u6653\u76f8\u5173\u5a18\u5a18\u7684\u6d88\u606f\u3002@I\u53c8\u600e\u4e48\u4e86\uff1f\u4f60\u53ef\u662f\u6211\u9f50\u56fd\u7684\u56fd\u541b\u554a\uff0c\u8fde\u627e\u4e2a\u4eba\u95ee\u8def\u4e5f\u5bb3\u7f9e\uff1f@I\u606d\u559c\u5927\u738b\uff0c\u65e2\u7136\u5f97\u77e5\u7687\u5a18\u85cf\u8eab\u4e4b\u5904\uff0c\u5c31\u8bf7\u901f\u901f\u524d\u5f80\u5427\uff0c\u5982\u679c\u9700\u8981\u6211\u7b49\uff0c\u5c31\u5927\u58f0\u547c\u5524\u4fbf\u662f\uff01",
         "$F\u5927\u738b\u52a0\u6cb9\uff01@$F\u795d\u5927\u738b\u987a\u5229\u9886\u56de\u56fd\u6bcd\u7687\u5a18\uff01",
         "B\u5927\u738b\u5343\u5c81\u5207\u83ab\u7740\u6025\uff0c\u5c0f\u5983\u6765\u4e5f!$A\u9b3c\u554a!\u6211\u7684\u5a18\u554a,\u4f60\u662f\u8c01\u5440!$B\u6211\u5c31\u662f\u4f60\u7684\u7231\u5983\u949f\u65e0\u8273!\u4f60\u4e0d\u662f\u627e\u56fd\u6bcd\u7687\u5a18\u4e48?\u6211\u5c31\u662f\u4f60\u7684\u7687\u5a18!$A\u54ce\u5440,\u4f60\u662f\u6211\u5976\u5976\u5440!\u6069\u2026\u2026\u4f60\u6253\u7b97\u5e72\u4ec0\u4e48?$B\u4e0d\u662f\u4f60\u558a\u7684\u627e\u56fd\u6bcd\u7687\u5a18\u4e48?\u6211\u5c31\u662f\u5440!$A\u5976\u5976\u5440\uff0c\u4f60\u9976\u4e86\u6211\u5427!\u6211\u5c31\u8fd9\u4e48\u4e00\u8bf4,\u4f60\u5c31\u8fd9\u4e48\u4e00\u542c,\u5c31\u8fd9\u4e48\u62c9\u5012\u5427!$B\u90a3\u4e0d\u884c,\u5b64\u7537\u5be1\u5973\u7684\u8bf4\u8fd9\u4e48\u534a\u5929\u8bdd\u4e86,\u4f60\u5f97\u987e\u5168\u6211\u7684\u540d\u8282!$A\u4f60\u8fd9\u90fd\u54ea\u6765\u5f97\u6b6a\u7406\u90aa\u8bf4\u554a!\u8981\u4e86\u4eb2\u547d\u4e86!\u8fd9\u4e2a\u4e8b\u8fd9\u6837,\u8352\u90ca\u91ce\u5916,\u65e2\u6ca1\u6709\u5a92\u4eba,\u53c8\u6ca1\u8bc1\u4eba,\u8fd9\u4e8b\u600e\u4e48\u80fd\u6210\u5462!$B\u90a3\u4e0d\u8981\u7d27,\u4f60\u558a\u4e00\u58f0,\u8981\u662f\u6709\u4eba\u524d\u6765\u4fdd\u5a92,\u90a3\u4f60\u6211\u7684\u5a5a\u4e8b\u5c31\u6210\u4e86\uff1b\u8981\u662f\u6ca1\u4eba\u7b54\u5e94,\u54b1\u4e24\u8fd9\u4e8b\u5c31\u62c9\u5012.$A\u597d\uff0c\u4f60\u542c\u7740!!\u6211\u8bf4\u5404\u4f4d\u5440,\u6211\u662f\u9f50\u5ba3\u738b\u554a,\u6211\u662f\u51fa\u6765\u627e\u5a18\u5a18\u6765\u7684,\u6ca1\u60f3\u5230\u627e\u5230\u5979\u5566!\u5979\u73b0\u5728\u8bb9\u4e0a\u6211\u4e86\u554a!\u6709\u6ca1\u6709\u4eba\u51fa\u6765\u7ed9\u6211\u4eec\u4fdd\u5a92\u554a?\u8981\u662f\u6709\u4f60\u5c31\u51fa\u6765,\u6ca1\u6709\u5c31\u7b97\u4e86!$I\u5fae\u81e3\u60c5\u613f\u505a\u5a92!!$A\u4f60\u8fdb\u6765\u5e72\u4ec0\u4e48?$I\u5927\u738b\uff0c\u4e0d\u662f\u60a8\u53eb\u6211\u4e48?$A\u8c01\u53eb\u4f60\u4e86?\u8981\u4e86\u4eb2\u547d\u4e86!\u6211\u6628\u5929\u95ee\u4f60\u597d\u770b\u4e48?\u4f60\u544a\u8bc9\u6211\u5929\u4e0b\u65e0\u53cc,\u4f60\u770b\u770b\u8fd9\u957f\u4ec0\u4e48\u6837\u554a\u8fd9\u662f!$I\u5927\u738b,\u8fd9\u6837\u7684\u60a8\u80fd\u627e\u51fa\u7b2c\u4e8c\u4e2a\u6765\u4e48?$A\u554a,\u4e5f\u662f\u6028\u6211,\u6ca1\u95ee\u6e05\u695a!\u73b0\u5728\u600e\u4e48\u529e\u5462?$I\u60a8\u5c31\u7b54\u5e94\u5427!$A\u554a\u2026\u2026?!\u8fd9\u4e8b\u80fd\u7b54\u5e94\u4e48?$I\u4eca\u65e5\u4f60\u7eb3\u4e86\u6b64\u5973\u5b50,\u4eca\u540e\u53ef\u4fdd\u6211\u5927\u9f50\u662f\u98ce\u8c03\u96e8\u987a,\u56fd\u6cf0\u6c11\u5b89\u554a!\u53c8\u4f55\u51b5,\u91d1\u53e3\u7389\u8a00,\u60a8\u8bf4\u4e86\u80fd\u4e0d\u7b97\u4e48?\u8fd9\u6b21\u8981\u8bf4\u4e86\u4e0d\u7b97,\u4ee5\u540e\u53ef\u90fd\u4e0d\u7b97\u5566!$A\u90a3\u4e0d\u9020\u53cd\u4e86\u561b,\u7b97\u4e86\u4f60\u770b\u7740\u5b89\u6392\u5427\u3002",
         "A\u6811\u4e0a\u3001\u6811\u4e0b\u3001\u6811\u5de6\u3001\u6811\u53f3\u7684\u90fd\u542c\u7740,\u6211\u4e43\u662f\u9f50\u5ba3\u738b,\u4eca\u65e5\u7279\u5730\u5230\u6b64\u5730\u5bfb\u627e\u56fd\u6bcd\u7687\u5a18\uff0c\u4e0d\u7ba1\u54ea\u4f4d\u542c\u5230,\u53ea\u8981\u7acb\u5373\u51fa\u73b0\u5728\u5be1\u4eba\u9762\u524d,\u5c31\u662f\u6211\u5927\u9f50\u7684\u56fd\u6bcd\u7687\u5a18\u4e86\u2026\u2026\u6709\u6ca1\u6709\u4eba\u554a!!",
         "A\u8bf7\u95ee\u8fd9\u4e2a\u6751\u5b50\u91cc\u662f\u4e0d\u662f\u6709\u4f4d\u5929\u4e0b\u65e0\u53cc\u7684\u7f8e\u5973\u554a?$M\u5929\u4e0b\u65e0\u53cc\u7684\u7f8e\u5973\u5012\u662f\u6ca1\u6709\uff0c\u4e0d\u8fc7\u542c\u8bf4\u8fd9\u6851\u6797\u4e4b\u5185\u6709\u4e00\u4f4d\u5947\u5973\u5b50\uff0c\u90a3\u53ef\u771f\u79f0\u7684\u4e0a\u5929\u4e0b\u65e0\u53cc\u554a!$A\u771f\u7684!\u592a\u597d\u5566\uff0c\u90a3\u5c31\u9ebb\u70e6\u4f60\u7ed9\u6211\u5e26\u4e2a\u8def\u5427!$M\u8fd9\u4e2a\u561b\u2026\u2026\u6211\u8fd9\u8fd8\u6709\u70b9\u4e8b\u6ca1\u6cd5\u7ed9\u4f60\u5e26\u8def\u554a!$A\u4f60\u6709\u4ec0\u4e48\u4e8b?\u6211\u5e2e\u4f60\u89e3\u51b3\uff01$M\u6211\u73b0\u5728\u611f\u89c9\u751a\u662f\u53e3\u6e34\uff0c\u4f60\u53bb\u7ed9\u6211\u6253\u70b9\u9152\u6765\u89e3\u89e3\u6e34\uff01@M\u522b\u78e8\u78e8\u8e6d\u8e6d\u7684\u4e86\uff0c\u4e1c\u897f\u4e70\u5168\u4e86\u6ca1\uff1f\u5929\u90fd\u5feb\u9ed1\u4e86\u6293\u7d27\u65f6\u95f4!@M\u592a\u597d\u4e86\uff0c\u5b9e\u5728\u662f\u611f\u8c22\u60a8!\u7ed9\uff0c\u8fd9\u662f\u8fdb\u5165\u6851\u6797\u7684\u5730\u56fe\uff0c\u6309 # \u53f7\u952e\u53ef\u4ee5\u8c03\u51fa\u5c0f\u5730\u56fe\uff01\u5730\u56fe\u4e0a\u95ea\u70c1\u7684\u70b9\u5c31\u662f\u90a3\u4f4d\u5947\u5973\u5b50\u7684\u6240\u5728\uff01\u795d\u60a8\u597d\u8fd0!",
         "M\u5de6\u780d\u6811\uff0c\u53f3\u780d\u6811\u2026\u2026$A\u554a\uff0c\u4f60\u5c0f\u5b50\u4ec0\u4e48\u65f6\u5019\u8dd1\u8fd9\u6765\u4e86\uff0c\u6211\u6b63\u60f3\u627e\u4f60\u7b97\u5e10\u5462\uff0c\u4f60\u7ed9\u6211\u7684\u8fd9\u662f\u4ec0\u4e48\u5730\u56fe\uff0c\u6211\u9976\u4e86\u534a\u5929\u4e5f\u6ca1\u89c1\u5230\u4f60\u8bf4\u7684\u90a3\u4e2a\u4ec0\u4e48\u5947\u4eba\uff01$M\u60a8\u8ba4\u9519\u4eba\u4e86\u5427\uff0c\u7ed9\u4f60\u5730\u56fe\u7684\u90a3\u4f4d\u662f\u6211\u7684\u5b6a\u751f\u54e5\u54e5\uff0c\u524d\u4e9b\u5929\u4e3a\u4e86\u4e70\u9152\uff0c\u628a\u65a7\u5934\u4e5f\u5356\u4e86\uff01\u4e3a\u6b64\u6211\u4eec\u7239\u7239\u628a\u4ed6\u597d\u4e00\u987f\u4fee\u7406\u5462\uff01$A\u96be\u602a\uff0c\u4ed6\u8ba9\u6211\u53c8\u4e70\u65a7\u5934\u53c8\u4e70\u9152\u7684\uff0c\u662f\u4e3a\u4e86\u8fd9\u4e2a\u554a!\u5bf9\u4e86\uff0c\u4f60\u77e5\u9053\u90a3\u4f4d\u5929\u4e0b\u65e0\u53cc\u7684\u5947\u4eba\u5728\u54ea\u4e48?$M\u77e5\u9053\u554a\uff0c\u5c31\u5728\u6797\u5b50\u7684\u897f\u5357\u65b9\u5411\uff0c\u987a\u7740\u6811\u6797\u91cc\u7684\u5c0f\u8def\u8d70\uff0c\u5c31\u80fd\u770b\u5230\u5979\u4e86\uff01@M\u5de6\u780d\u6811\uff0c\u53f3\u780d\u6811\u2026\u2026$A\u554a\uff0c\u4f60\u5c0f\u5b50\u4ec0\u4e48\u65f6\u5019\u8dd1\u8fd9\u6765\u4e86\uff0c\u6211\u6b63\u60f3\u627e\u4f60\u7b97\u5e10\u5462\uff0c\u4f60\u7ed9\u6211\u7684\u8fd9\u662f\u4ec0\u4e48\u5730\u56fe\uff0c\u6211\u9976\u4e86\u534a\u5929\u4e5f\u6ca1\u89c1\u5230\u4f60\u8bf4\u7684\u90a3\u4e2a\u4ec0\u4e48\u5947\u4eba\uff01$M\u60a8\u8ba4\u9519\u4eba\u4e86\u5427\uff0c\u7ed9\u4f60\u5730\u56fe\u7684\u90a3\u4f4d\u662f\u6211\u7684\u5b6a\u751f\u54e5\u54e5\uff0c\u524d\u4e9b\u5929\u4e3a\u4e86\u4e70\u9152\uff0c\u628a\u65a7\u5934\u4e5f\u5356\u4e86\uff01\u4e3a\u6b64\u6211\u4eec\u7239\u7239\u628a\u4ed6\u597d\u4e00\u987f\u4fee\u7406\u5462\uff01$A\u96be\u602a\uff0c\u4ed6\u8ba9\u6211\u53c8\u4e70\u65a7\u5934\u53c8\u4e70\u9152\u7684\uff0c\u662f\u4e3a\u4e86\u8fd9\u4e2a\u554a!\u5bf9\u4e86\uff0c\u4f60\u77e5\u9053\u90a3\u4f4d\u5929\u4e0b\u65e0\u53cc\u7684\u5947\u4eba\u5728\u54ea\u4e48?$M\u77e5\u9053\u554a\uff0c\u5c31\u5728\u6797\u5b50\u7684\u897f\u5357\u65b9\u5411\uff0c\u987a\u7740\u6811\u6797\u91cc\u7684\u5c0f\u8def\u8d70\uff0c\u5c31\u80fd\u770b\u5230\u5979\u4e86\uff01",
         "L\u4f60\u4e5f\u8ff7\u8def\u4e86\u4e48?\u8fd9\u4e9b\u8be5\u6b7b\u7684\u866b\u5b50\uff0c\u5230\u5904\u90fd\u662f\uff0c\u6211\u88ab\u56f0\u5728\u597d\u957f\u65f6\u95f4\u4e86\u3002@$L\u6c42\u4f60\u6551\u6211\u51fa\u53bb\uff0c\u6211\u5c31\u4ee5\u8eab\u76f8\u8bb8\uff01",
         "J\u770b\u4ec0\u4e48\u770b\uff0c\u6ca1\u89c1\u8fc7\u5e05\u54e5\u5403\u996d\u4e48\uff1f@$J\u6628\u5929\u5403\u7684\u662f\u9c8d\u9c7c\uff0c\u4eca\u5929\u5403\u7684\u662f\u9f99\u867e\uff0c\u660e\u5929\u5403\u4ec0\u4e48\u5462\uff1f",
         "L\u7537\u4eba\u8def\u8fc7\u8def\u8fc7\u4e0d\u662f\u7978\u2026\u2026\u8fd9\u9996\u6b4c\u5531\u7740\u548b\u8fd9\u4e48\u522b\u626d\uff1f@$L\u770b\u89c1\u524d\u9762\u90a3\u7247\u6851\u6797\u4e86\u6ca1\uff0c\u91cc\u9762\u7684\u6851\u866b\u53ef\u5389\u5bb3\u4e86\u3002",
         "J\u5e73\u65f6\u633a\u51b7\u6e05\u7684\u6751\u5b50\uff0c\u600e\u4e48\u4e00\u4e0b\u6765\u8fd9\u4e48\u591a\u4eba\uff1f@$J\u4f60\u5e72\u4ec0\u4e48\uff1f\u6211\u8eab\u4e0a\u6ca1\u94b1\uff01",
         "J\u4eca\u5929\u5929\u6c14\u4e0d\u9519\uff0c\u633a\u98ce\u548c\u65e5\u4e3d\u7684\uff01@$J\u6211\u8981\u53bb\u627e\u674e\u56db\u8981\u5e10\uff0c\u8fd9\u5c0f\u5b50\u6b20\u6211\u94b1\u5df2\u7ecf\u4e00\u5e74\u591a\u4e86\uff01",
         "A\u8fd9\u4f4d\u5927\u5a76\uff0c\u4f60\u624b\u91cc\u62ff\u7684\u9152\u80fd\u5356\u7ed9\u6211\u4e48\uff1f$L\u8fd9\u9152\u53ef\u4e0d\u80fd\u7ed9\u4f60\uff0c\u8fd9\u662f\u9694\u58c1\u6751\u7684\u5218\u5927\u5a18\u8ba9\u6211\u7ed9\u5979\u634e\u7684\u3002@$A\u5927\u5a76\uff0c\u60a8\u8fd9\u9152\u597d\u9999\u554a\uff01$L\u8fd9\u4eba\u6709\u6bdb\u75c5\u5427\uff0c\u600e\u4e48\u4e24\u773c\u53d1\u76f4\u7684\u770b\u7740\u6211\uff01",
         "J\u4eca\u5929\u53c8\u628a\u5e10\u7b97\u9519\u4e86\uff0c\u6536\u5de5\u540e\u53c8\u8be5\u6328\u638c\u67dc\u7684\u8bad\u4e86\uff01@$J\u5ba2\u5b98\u60a8\u662f\u8981\u5403\u996d\u8fd8\u662f\u6253\u5c16\uff1f",
         "R\u638c\u67dc\u7684\u7ed9\u6211\u6765\u4e8c\u4e24\u9648\u76ae\uff01@$R\u8fd9\u7684\u8d27\u90fd\u5f88\u4fbf\u5b9c\uff01",
         "R\u8d3e\u638c\u67dc\u8981\u6211\u53bb\u627e\u738b\u4e94\u6765\u5378\u8d27\uff01@$R\u542c\u8bf4\u57ce\u91cc\u9152\u697c\u6709\u65b0\u6765\u7684\u59d1\u5a18\uff0c\u6536\u5de5\u4ee5\u540e\u53eb\u4e0a\u5f20\u4e09\u4e00\u8d77\u53bb\u770b\u770b\uff01",
         "A\u6562\u95ee\u5c0f\u59d0\u53ef\u662f\u6211\u8981\u627e\u7684\u56fd\u6bcd\u7687\u5a18\uff1f$L\u4f60\u5e72\u867e\u7c73\uff1f\u6211\u4e0d\u8ba4\u8bc6\u4f60\uff0c\u4e0d\u8bb8\u770b\u6211\uff0c\u4e0d\u8bb8\u8ddf\u6211\u8bf4\u8bdd\uff0c\u4e0d\u8bb8\u8ddf\u8e2a\u6211\uff0c\u4e0d\u8bb8\u7ed9\u6211\u4e70\u82b1\uff0c\u4e0d\u8bb8\u2026\u2026\u54ce\u4f60\u522b\u8dd1\u554a\uff01@$A\u8fd9\u4f4d\u5927\u54e5\u8bf7\u95ee\u2026\u2026\u554a\uff0c\u4e0d\u597d\u610f\u601d\uff0c\u662f\u5c0f\u59d0\uff01$L\u54fc\uff01\u4ec0\u4e48\u773c\u795e\uff0c\u8fde\u6027\u522b\u90fd\u533a\u5206\u4e0d\u5f00\uff0c\u8fd8\u51fa\u4ec0\u4e48\u95e8\u554a\uff01",
         "J\u6253\u94c1\u6211\u4e0d\u884c\u4ed6\u884c\uff0c\u6253\u4eba\u4ed6\u4e0d\u884c\u6211\u884c\uff01@$J\u6211\u662f\u6765\u53d6\u6211\u7684\u7247\u5200\u7684\uff0c\u665a\u4e0a\u8981\u8ddf\u9694\u58c1\u6751\u7684\u5f20\u516d\u5355\u6311\uff01",
         "K\u6211\u5bb6\u90a3\u4f4d\u6210\u5929\u4e0d\u56de\u5bb6\uff0c\u5c31\u77e5\u9053\u8d4c\u94b1\uff01@$K\u4ed6\u8d4c\u94b1\u8f93\u5f97\u5bb6\u91cc\u8fde\u8c61\u6837\u7684\u5bb6\u5177\u90fd\u6ca1\u6709\u5566\uff01",
         "J\u5144\u5f1f\u5e26\u94b1\u4e86\u6ca1\uff1f\u501f\u70b9\u6211\u4eca\u5929\u611f\u89c9\u624b\u6c14\u7279\u597d\uff0c\u80af\u5b9a\u80fd\u7ffb\u672c\uff01@$J\u6ca1\u6709\u6211\u4e0d\u4f1a\u7684\u8d4c\u535a\u73a9\u6cd5\u3002",
         "N\u60f3\u5f53\u5e74\uff0c\u6211\u8ddf\u6240\u6709\u5e74\u8f7b\u7684\u4eba\u4e00\u6837\uff0c\u8840\u6c14\u65b9\u521a\uff01@$N\u751f\u5b58\u8fd8\u662f\u6b7b\u4ea1\uff1f\u8fd9\u662f\u4e2a\u95ee\u9898\uff01",
         "\u5230\u6751\u5b50\u91cc\u6253\u542c\u4e0b\u5173\u4e8e\u56fd\u6bcd\u7687\u5a18\u7684\u6d88\u606f\u3002",
         "\u7ed9\u6a35\u592b\u4e70\u70b9\u9152\u89e3\u6e34\uff01",
         "\u4e00\u4e2a\u6708\u540e\u2026\u2026\u9f50\u5ba3\u738b\u7684\u8fce\u5a36\u961f\u4ed7\u5374\u8fdf\u8fdf\u6ca1\u6765\uff01\u53c8\u8fc7\u4e86\u51e0\u65e5\u4e4b\u540e\u949f\u65e0\u8273\u7ec8\u4e8e\u6309\u8010\u4e0d\u4f4f\u7126\u6025\u7684\u5fc3\u60c5\uff0c\u51b3\u5b9a\u53ea\u8eab\u524d\u5f80\u7687\u57ce\u5bfb\u592b\u95ee\u7f6a\uff01 ",
         "I\u4e3a\u81e3\u80fd\u7ed9\u5927\u738b\u5706\u5f97\u6b64\u68a6\uff01$A\u597d\uff0c\u7231\u537f\u8bf4\u6765\u542c\u542c\uff01$I\u65f1\u82b1\u6dcb\u7518\u9732\uff0c\u53c8\u5165\u6211\u540e\u5bab\u671d\u9633\u6b63\u9662\uff0c\u8bf4\u660e\u8981\u6709\u8d35\u4eba\u964d\u4e34\uff0c\u5c06\u6709\u4f4d\u56fd\u6bcd\u5a18\u5a18\u8fdb\u5bab\u670d\u4f8d\u5927\u738b\u3002$A\u662f\u561b\uff1f\u4f60\u662f\u4fe1\u53e3\u80e1\u8bf4\u5462\uff1f\u8fd8\u662f\u80fd\u6390\u4f1a\u7b97\u554a\uff1f\u90a3\u6211\u95ee\u4f60\uff0c\u4f60\u53ef\u77e5\u9053\u6b64\u4eba\u957f\u76f8\u5982\u4f55\uff1f$I\u82e5\u8bf4\u6b64\u4eba\u957f\u76f8\u90a3\u53ef\u771f\u662f\u201c\u5929\u4e0b\u65e0\u53cc\u201d\u554a\uff01$A\u563f\uff0c\u662f\u4e48\uff01\uff1f\u592a\u597d\u4e86\uff0c\u73b0\u5728\u54b1\u4eec\u5c31\u8d70\uff0c\u968f\u5be1\u4eba\u4e00\u540c\u53bb\u627e\u56fd\u6bcd\u5a18\u5a18\uff01",
         "I\u5927\u738b\uff0c\u6839\u636e\u6211\u6628\u591c\u89c2\u6d4b\u661f\u8c61\uff0c\u6211\u4eec\u672a\u6765\u7684\u56fd\u6bcd\u5c31\u85cf\u8eab\u5728\u6b64\u5730\uff0c\u60a8\u53ef\u4ee5\u56db\u5904\u95ee\u4e00\u4e0b\u6751\u6c11\u4eec\u662f\u5426\u77e5\u6653\u76f8\u5173\u5a18\u5a18\u7684\u6d88\u606f\u3002"};
   /**
    * Row r belongs to speaker letter 'A' + r and lists charImages indices; drawMirror shows the
    * last entry as the portrait. Twenty rows cover the letters A to T.
    */
   byte[][] spriteSheets = {{0, 1, 2}, {3, 4, 5}, {6, 7}, {8, 9}, {10, 11}, {12, 13, 14}, {15, 16, 17}, {18, 19, 20}, {21, 22},
         {23, 24}, {25, 26}, {27, 28}, {29, 30}, {31, 32}, {33, 34}, {35, 36}, {37, 38}, {39, 40}, {41, 42},
         {43, 44}};
   /**
    * Rows 2 and 3 need an entry for every spriteSheets row, since drawMirror indexes them with the
    * speaker number.
    */
   byte[][] spriteOffsets = {{28, 28, 28, 0, 0, 28, 0, 0, 23, 22, 28, 28, 28, 28, 28, 0, 0, 0, 0, 0}, {32, 0, 35, 0, 0, 0, 0, 0},
         {6, 0, 0, 0, 0, 9, 0, 0, 5, 8, 9, 11, 8, 6, 5, 0, 0, 7, 0, 0},
         {10, 0, 0, 0, 0, 10, 0, 0, 8, 8, 11, 10, 8, 8, 8, 0, 0, 9, 0, 0}};
   /**
    * These are frame widths per sprite row. `buildOrigins` turns them into x origins within each
    * strip.
    */
   byte[][] spriteWidths = {{18, 18, 18, 18, 18, 18, 15, 15, 15, 15, 15, 15}, {18, 18, 18, 18, 18, 18, 16, 15, 16, 19, 17, 19},
         {14, 14, 14, 14, 14, 14, 20, 25, 24, 20, 25, 24}, {14, 14, 14, 14, 20, 24, 20, 24},
         {14, 14, 14, 14, 20, 24, 20, 24}, {19, 18, 17, 18, 18, 17, 16, 17, 19, 18, 17, 16},
         {14, 14, 14, 14, 20, 24, 20, 24}, {14, 14, 14, 14, 20, 24, 20, 24},
         {16, 16, 16, 16, 16, 16, 11, 11, 11, 11, 11, 11}, {17, 18, 17, 16, 16, 16, 14, 13, 13, 14, 13, 13},
         {18, 18, 18, 18, 18, 18, 12, 12, 12, 12, 12, 12}, {18, 18, 18, 18, 18, 18, 15, 14, 14, 15, 14, 14},
         {18, 18, 14, 14}, {18}, {19}, {19}, {19}, {19}, {19}, {19}};
   /**
    * Has the same row count and the same row lengths as spriteWidths, entry for entry, so a frame
    * added to one table needs a value in the other.
    */
   byte[][] spriteXOffsets = {{10, 10, 10, 10, 10, 10, 8, 8, 8, 8, 8, 8}, {9, 9, 9, 9, 9, 9, 8, 7, 8, 8, 8, 7},
         {7, 7, 7, 7, 7, 7, 9, 9, 9, 11, 16, 15}, {7, 7, 7, 7, 10, 12, 10, 12}, {7, 7, 7, 7, 10, 12, 10, 12},
         {9, 8, 7, 9, 11, 10, 11, 12, 13, 5, 5, 6}, {7, 7, 7, 7, 10, 12, 10, 12}, {7, 7, 7, 7, 10, 12, 10, 12},
         {8, 8, 8, 8, 8, 8, 5, 5, 5, 5, 5, 5}, {8, 9, 9, 8, 8, 8, 7, 6, 6, 7, 6, 6},
         {9, 9, 9, 9, 9, 9, 6, 6, 6, 6, 6, 6}, {9, 9, 9, 9, 9, 9, 8, 8, 8, 8, 7, 7}, {9, 9, 6, 8}, {8}, {10}, {10},
         {10}, {10}, {10}, {10}};
   byte[][] battleFrames = {{1, 0, 5, 0, 0, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0},
         {1, 0, 1, 3, 1, 6, 1, 9, 4, 1, 0, 2, 0, 4, 4, 3, 5, 3, 4, 7, 6, 8, 6, 4, 10, 9, 11, 9, 1, 0, 2, 0, 0, 2, 0,
         0, 0, 1, 0}, {4, 0, 0, 1, 1, 5, 0, 0, 0, 0, 0, 7, 0, 1, 0, 0, 2, 2, 1},
         {4, 0, 0, 1, 1, 2, 1, 7, 1, 8, 2, 0, 1, 4, 3, 2, 4, 2, 4, 5, 6, 7, 6, 4, 9, 8, 10, 8},
         {1, 0, 1, 2, 1, 7, 1, 8, 2, 0, 1, 4, 3, 2, 4, 2, 4, 5, 6, 7, 6, 4, 9, 8, 10, 8},
         {1, 1, 1, 4, 1, 7, 1, 10, 4, 0, 1, 2, 1, 4, 3, 4, 5, 4, 4, 6, 7, 8, 7, 3, 8, 9, 10, 9},
         {1, 0, 1, 2, 1, 7, 1, 8, 2, 0, 1, 4, 3, 2, 4, 2, 4, 5, 6, 7, 6, 4, 9, 8, 10, 8},
         {1, 0, 1, 2, 1, 7, 1, 8, 2, 0, 1, 4, 3, 2, 4, 2, 4, 5, 6, 7, 6, 4, 9, 8, 10, 8}};
   byte[][][] approachSteps = {{{0, 3, 15, 10}}, {new byte[0]}, {{0, 4, 20, 15}}, {new byte[0]}, {new byte[0]}, {new byte[0]},
         {new byte[0]}, {new byte[0]}};
   /**
    * buildOrigins sums these widths into battleOrigins: the widths 23, 19, 33 of row 2 give
    * origins 0, 23, 42.
    */
   byte[][] battleWidths = {{18, 34}, {18, 34}, {23, 19, 33}, {20, 33}, {20, 33}, {20, 33}, {20, 33}, {20, 33}};
   byte[][] battleXOffsets = {{9, 20}, {9, 20}, {14, 12, 13}, {10, 15}, {10, 15}, {10, 15}, {10, 15}, {10, 15}};
   /**
    * Filled by buildOrigins: entry k is the x where frame k starts in its strip, which is the sum
    * of the widths before it.
    */
   short[][] spriteOrigins;
   short[][] battleOrigins;
   /**
    * Indexed [tile row][tile column] like the map layers, and 1 marks a tile that blocks. When a
    * battle ends, the cell of the opponent's target is set back to 0.
    */
   byte[][] walkGrid;
   Monster player;
   TileMap mapLayerA;
   TileMap mapLayerB;
   TileMap battleLayerA;
   TileMap battleLayerB;
   /**
    * Only the indices that loadLevel loads are filled; the rest of the 45 slots stay null.
    */
   Image[] charImages;
   // per door: map, tile x, tile y, horizontal flag, length, target map, direction, spawn x, spawn y, required quest
   byte[][] doors = {{2, 4, 19, 1, 3, 3, 1, 4, 1, 1}, {2, 19, 4, 0, 2, 4, 3, 0, 0, -1}, {2, 10, 5, 1, 3, 5, 0, 7, 12, -1},
         {2, 9, 11, 1, 2, 6, 0, 7, 12, -1}, {2, 11, 17, 1, 3, 7, 0, 7, 12, -1}, {2, 3, 6, 1, 2, 8, 0, 7, 12, -1},
         {2, 3, 13, 1, 2, 9, 0, 7, 12, -1}, {5, 7, 13, 1, 2, 2, 1, 10, 5, -1}, {6, 7, 13, 1, 2, 2, 1, 9, 11, -1},
         {7, 7, 13, 1, 2, 2, 1, 11, 17, -1}, {3, 3, 1, 1, 3, 2, 0, 5, 18, -1}, {8, 7, 13, 1, 2, 2, 1, 3, 6, -1},
         {9, 7, 13, 1, 2, 2, 1, 3, 13, -1}};
   /**
    * Holds npcCount NPCs plus the player in the last slot, so the update, sort and draw loops
    * reach every actor with one index range.
    */
   Monster[] npcs;
   String[] npcNames;
   /**
    * Indexed [field][npc]; the eight fields go to the Monster constructor in row order.
    */
   byte[][] npcValues;
   int npcCount;
   int[] menuLabelColumns = {0, 1, 2, 3, 4, 5, 6, 7, 2, 3, 4, 8};
   String[] contactLines;
   String[] helpLines;
   String[] scrollLines;
   /**
    * Top of the help or about text. handleMenuKey starts it at 155 and run moves it up every
    * frame.
    */
   int menuScroll;
   /**
    * Extra scroll per frame while a key is held: -3 doubles the upward speed, +6 makes the text
    * move down by 3 pixels, and a release sets it back to 0.
    */
   int scrollDelta;
   /**
    * True while the opening story text plays in place of the map. setTransition type 1 clears it
    * once the whole text has been shown.
    */
   boolean storyMode;
   /**
    * Set true before a map load and false at the end of loadLevel; updateLoading and the fade in
    * paint both wait for false.
    */
   boolean levelLoading;
   int menuCursor;
   /**
    * Counts up by one per frame from 0 to 40 on the loading screen; drawLoading scales its bar by
    * this value.
    */
   int loadProgress;
   public final int frameSpeed;
   int currentMap;
   boolean saving;
   int textDelay;
   Image backgroundImage;
   Image secondImage1;
   Image secondImage2;
   Image thirdImage;
   Image fourthImage1;
   Image fourthImage2;
   Image fourthImage3;
   Image fourthImage4;
   Image fourthImage5;
   Image fourthImage6;
   Image fourthImage7;
   boolean introPhase1;
   boolean introPhase2;
   boolean introPhase3;
   boolean introPhase4;
   boolean graphicsReady;
   /**
    * Minimum number of milliseconds an intro picture rests in the centre before the next phase
    * begins.
    */
   int fadeDurationMillis;
   private boolean imagesLoaded;
   private long lastTimeMillis;
   private boolean menuShown;
   /**
    * On map 3, the NPC with this id flashes on the big map.
    */
   int targetNpcId;
   /**
    * Row 0 holds y values and row 1 indices into npcs for the actors on screen, sorted by y. Only
    * the first visibleNpcCount columns are valid.
    */
   int[][] visibleNpcOrder;
   int visibleNpcCount;
   /**
    * False while a chapter page covers the map. updateGame then returns at once and drawGame draws
    * the chapter text.
    */
   boolean mapVisible;
   String[][] chapterTexts;
   /**
    * Row 0 lists event numbers and row 1 the storyTexts index of the chapter page shown for that
    * event. drawGame falls back to column 0 when no column matches.
    */
   int[][] chapterTable;
   // per event: map, tile x, tile y, horizontal flag, length, done, kind, npc id or text, path..., next event
   int[][] eventTable;
   int currentEvent;
   boolean reachedTarget;
   /**
    * Offset into the path pairs that start at index 8 of the current walk event; it moves up by 2
    * for each point reached.
    */
   int triggerStep;
   /**
    * True while the camera pans back from a scripted actor to the player after an event chain
    * ends.
    */
   boolean returningHome;
   /**
    * Set by the first fade after events 2 and 6, which shows a chapter page instead of loading a
    * map. The next fade clears it and loads nextMap.
    */
   boolean chapterPending;
   int lastKey;
   int lastKeyRelease;
   private Player midiPlayer;
   private VolumeControl volumeControl;
   /**
    * Ranges from 0 to 100 in steps of 10, and 0 stops the music. It is read from and written to
    * the first int of the record store.
    */
   private int volume;
   private int volumeStep;
   /**
    * Number of the track resource being played. updateMusic starts a new player when the wanted
    * number differs from it.
    */
   int currentMusic;
   /**
    * True while the intro curtains, a zoom wipe or a fade runs. run skips updateGame then, and
    * handleKey ignores keys.
    */
   boolean transitionBusy;
   /**
    * True while an event moves the camera or an NPC, or shows dialog; map keys are ignored then.
    */
   boolean scriptRunning;
   /**
    * The actor the camera centres on: either the player or the NPC a walk event moves.
    */
   Monster activeActor;
   /**
    * Camera point during a pan. updateGame moves it 4 pixels per frame on each axis toward
    * activeActor, and the pan ends when both coordinates are equal.
    */
   int walkTargetX;
   int walkTargetY;
   boolean firstLoad;
   /**
    * Row 0 holds quest ids and row 1 the state of each in the same column: 0 means open and 1
    * means done.
    */
   int[][] questState;
   int questSoundId;
   /**
    * Item indices in pickup order, duplicates allowed. The array is replaced on every change, and
    * it becomes null rather than empty when the last item goes.
    */
   int[] bagItems;
   /**
    * Equipped weapon as an item index, or -1 when none is equipped.
    */
   int weaponId;
   int armorId;
   int coins;
   Font menuFont;
   /**
    * Tile numbers that block walking; a cell is blocked when either map layer holds one of them.
    */
   int[] blockingTiles;
   /**
    * Off-screen copy of a whole screen. setTransition draws the old or the new screen into it for
    * drawWipe to zoom.
    */
   Image buffer;
   Graphics bufferGraphics;
   DirectGraphics directGraphics;
   /**
    * Inward travel of the two curtain sets in pixels: 0 means no curtain and 88 means fully
    * closed. run moves it by 15 per frame.
    */
   int introWipe;
   /**
    * Fade strength as a 4-bit alpha from 0 to 15; paint overlays it with fillPattern.
    */
   int wipeStep;
   /**
    * One strip of 176 by 20 pixels, which is 3520. fillPattern refills it with one colour and
    * draws it repeatedly down the screen.
    */
   private static short[] fillPixels = new short[3520];
   /**
    * The kind passed to setTransition: 0 is the curtains, 1 zoom out, 2 zoom in and 3 the fade.
    */
   int transitionType;
   int nextScreen;
   boolean wipeActive;
   /**
    * Width of the zoomed screen copy in drawWipe. The value 178, two more than the screen width,
    * marks the full-size end.
    */
   int wipeWidth;
   /**
    * Width of the clip in which drawWipe draws its corner lines.
    */
   int curtainWidth;
   boolean wipeClosing;
   boolean wipeReverse;
   boolean sparkleSeen1;
   boolean sparkleSeen2;
   boolean bigMapOpen;
   Image hpImage;
   Image menuSideImage;
   Image menuCurtainImage;
   Image sideImage;
   Image cloudImage;
   Image mirrorImage;
   Image alphaImage;
   Image menuImage;
   Image fightFontImage;
   Image directImage;
   String[] panelTitles;
   String[] areaNames;
   /**
    * Either +3 or -3: the area name moves 3 pixels per frame and turns at either end of the bar.
    */
   int menuTextDir;
   int menuTextX;
   /**
    * When true, the menu bar and the life and inner power bars are hidden on the map.
    */
   boolean fullScreenOption;
   boolean statusOpen;
   /**
    * Status page: 0 is attributes, 1 the bag and 2 the hints. The left and right keys cycle
    * through them.
    */
   int panelIndex;
   /**
    * Height of the sliding status or shop panel, from 18 when closed to 188 when open. The panel
    * top is drawn at 208 minus this value.
    */
   int panelY;
   int textCount;
   String introText;
   /**
    * During the intro it has one entry holding the wrapped text shown so far. During dialog it has
    * one entry per speech, each holding that speech's wrapped lines.
    */
   String[][] textLines;
   Image[] mapImages;
   Image firstGameImage1;
   Image firstGameImage2;
   int logoOffset;
   int logoDir;
   String currentMessage;
   int[] lootTable;
   /**
    * Opening progress of the box in drawMessage, from 0 to 100 in steps of 15 per frame. A battle
    * message can be closed only once this reaches 100.
    */
   int curtainStep;
   String[] battleSkills;
   /**
    * Inner power cost by position in the skill list.
    */
   int[] skillCosts;
   boolean strengthLow;
   int bagCursor;
   int bagScroll;
   boolean bagPanelOpen;
   int battleCommand;
   /**
    * Row 0 holds the x and row 1 the y of the four command icons, laid out as a diamond: 0 top, 1
    * right, 2 bottom, 3 left.
    */
   int[][] battleButtons;
   int battleHits;
   boolean statusClosing;
   boolean itemMenuOpen;
   boolean itemCancelSelected;
   String[] hintLines;
   int previewFrame;
   /**
    * Frame numbers the status preview cycles through, one per frame.
    */
   int[] rotateOrder;
   boolean shopMenuOpen;
   int shopAction;
   int shopSelected;
   int shopScroll;
   int[] shopItems;
   int[][] shopLists;
   /**
    * Speaker row for each speech in textLines, taken from its leading letter.
    */
   int[] textOwners;
   int dialogLineOffset;
   int dialogPage;
   /**
    * Row 0 is the current x of each title panel and row 1 its resting x. All panels start at 176,
    * off the right edge.
    */
   int[][] panelPositions;
   int titleX;
   int secondX;
   int thirdX;
   /**
    * Counts frames since the logo landed. It drives the shake, the sparkles (above 4) and the
    * prompt (above 9), and above 13 it lets key 5 or fire open the menu.
    */
   int introTicks;
   /**
    * Set once all six panels reach rest; handleMenuKey ignores menu keys until then.
    */
   boolean menuReady;
   int leftDoorX;
   int rightDoorX;
   int logoY;
   int logoX;
   int animTick;
   Image menuFontImage;
   int nextMap;
   int spawnDirection;
   int spawnX;
   int spawnY;
   boolean gameOver;
   boolean canAct;
   String[] itemCategories;
   boolean optionsCursorOn;
   /**
    * Levels that key 1 cycles the player through on the map.
    */
   int[] cheatLevels;
   int cheatLevelIndex;
   /**
    * Frames left before the next turn. canAct can become true only at 0, and a count that runs
    * down to 0 starts the opponent's animation 2.
    */
   int actionCooldown;
   boolean fleeFailed;
   /**
    * drawMode, handleKey and updateMusic switch on the raw numbers, so renumbering a state means
    * changing those cases too. Number 9 has no named state, and state 12 ends the frame loop.
    */
   public final byte stateTitle;
   public final byte stateHelp;
   public final byte stateOptions;
   public final byte stateAbout;
   public final byte statePauseMenu;
   public final byte stateLoading;
   public final byte stateBattle;
   public final byte stateMap;
   public final byte stateDialog;
   public final byte stateStatus;
   public final byte stateShop;
   public final byte stateExit;
   public int screenState;
   public int previousState;
   public int savedState;
   public final int baseSpeed;
   /**
    * Target frame period. run sleeps for whatever time the frame did not use, which gives about
    * ten frames per second.
    */
   public int frameDelayMillis;
   public long frameTimeMillis;
   private MainMIDlet midlet;
   private boolean paused;
   private boolean running;
   /**
    * Fixed screen size; many draw calls use literal coordinates that assume 176 by 208.
    */
   public final int screenWidth;
   public final int screenHeight;
   boolean hasSave;
   /**
    * Ints read from the save record; index 2 is the map.
    */
   int[] saveData;
   /**
    * Set when the pending key is released; run handles it after the frame's key handling.
    */
   boolean keyReleasePending;
   boolean keyPending;
   /**
    * The key currently owned by the press logic; keyReleased only counts a release of this code.
    */
   int pendingKey;
   private boolean keyHandled;
   /**
    * Device codes for the arrows, fire and soft keys. They are static final so that switch
    * statements can use them as case labels.
    */
   public static final byte keyUp = -1;
   public static final byte keyDown = -2;
   public static final byte keyLeft = -3;
   public static final byte keyRight = -4;
   public static final byte keyFire = -5;
   public static final byte keySoftLeft = -6;
   public static final byte keySoftRight = -7;
   /**
    * Character code of '#', which toggles the big map.
    */
   public static final byte keyPound = 35;

   /**
    * Turns each row of spriteWidths and battleWidths into running x offsets within an image strip.
    * Row 2 of spriteWidths (14 six times, then 20, 25, 24) gives origins 0, 14, 28, 42, 56, 70,
    * 84, 104, 129 and so on. loadLevel calls it once during the first load, and an empty width row
    * leaves its origin row null.
    */
   public void buildOrigins() {
      int length = this.spriteWidths.length;
      this.spriteOrigins = new short[length][];
      this.battleOrigins = new short[length][];
      for (int row = 0; row < length; row++) {
         int count = this.spriteWidths[row].length;
         if (count != 0) {
            this.spriteOrigins[row] = new short[count];
            this.spriteOrigins[row][0] = 0;
            for (int k = 1; k < count; k++) {
               this.spriteOrigins[row][k] = (short) (this.spriteWidths[row][k - 1] + this.spriteOrigins[row][k - 1]);
            }
         }
         // The second table has fewer rows, so rows past its length keep a null `battleOrigins`
         // entry.
         if (row < this.battleWidths.length) {
            int countB = this.battleWidths[row].length;
            if (countB != 0) {
               this.battleOrigins[row] = new short[countB];
               this.battleOrigins[row][0] = 0;
               for (int k = 1; k < countB; k++) {
                  this.battleOrigins[row][k] = (short) (this.battleWidths[row][k - 1] + this.battleOrigins[row][k - 1]);
               }
            }
         }
      }
   }

   /**
    * Sets the tables, constants and starting positions, loads the three images the first title
    * frames draw, and starts the frame thread. run begins on that thread, so the fields it reads
    * are set above the start call.
    */
   public GameScreen(MainMIDlet midlet) {
      this.frameSpeed = 40;
      this.fadeDurationMillis = 1200;
      // Event 0 shows chapter page storyTexts[1], event 2 shows storyTexts[3] and event 6 shows
      // storyTexts[26].
      this.chapterTable = new int[][]{{0, 2, 6}, {1, 3, 26}};
      // Event 0 fires on tile (5, 4) of map 1, where a new game spawns; it shows dialog
      // storyTexts[2] and then chains to event 1. Event 1 is kind 0: it walks NPC id 2 to tile (6,
      // 7) and then (6, 6), and chains to event 2, whose dialog ends with -1, meaning no further
      // event.
      this.eventTable = new int[][]{{1, 5, 4, 1, 1, 0, 1, 2, 1}, {1, -1, -1, 0, 0, 0, 0, 2, 6, 7, 6, 6, 2},
            {1, -1, -1, 0, 0, 0, 1, 27, -1}, {2, 14, 5, 1, 1, 0, 1, 28, -1}, {3, 2, 16, 1, 1, 0, 1, 7, 5},
            {3, -1, -1, 0, 0, 0, 0, 44, 2, 18, 2, 17, 6}, {3, -1, -1, 0, 0, 0, 1, 6, -1}};
      this.weaponId = -1;
      this.armorId = -1;
      this.coins = 500;
      this.blockingTiles = new int[]{1, 3, 4, 5, 8, 9, 10, 11, 12, 15, 17, 18, 19, 20, 22, 26, 27, 28, 29, 30, 31, 33, 36, 37, 55, 57,
            58, 62, 64, 66, 67, 68, 69, 70, 71, 74, 75, 76, 77, 89};
      // Order matches panelIndex 0, 1 and 2.
      this.panelTitles = new String[]{"\u5c5e\u6027", "\u7269\u54c1", "\u63d0\u793a"};
      // Indexed by currentMap - 1 to name the area in the menu bar.
      this.areaNames = new String[]{"\u5fa1\u4e66\u623f", "\u6851\u6797\u6751", "\u82cd\u5c71\u781d\u7801\u5cad",
            "\u4e34\u6dc4\u57ce", "\u8d27\u6808", "\u94c1\u5320\u94fa", "\u9f99\u95e8\u5ba2\u6808", "\u6c11\u5c45",
            "\u6c11\u5c45"};
      this.menuTextDir = 3;
      this.menuTextX = 32;
      this.panelY = 18;
      this.introText = "  \u8fdc\u5728\u4e5d\u9704\u4e91\u5916\u7684\u5929\u5bab\u5723\u5730\uff0c\u7389\u5e1d\u7684\u4e5d\u4f4d\u5973\u513f\u6709\u8bf4\u6709\u7b11\u7684\u5728\u201c\u7476\u6c60\u6d17\u6d74\u4e2d\u5fc3\u201d\u6d17\u6fa1\uff0c\u81ea\u4ece\u5f97\u77e5\u8fd9\u91cc\u65b0\u589e\u6dfb\u4e86\u4e00\u9762\u201c\u7b49\u79bb\u5b50\u901a\u900f\u955c\u201d\uff0c\u80fd\u770b\u5230\u5929\u4e0a\u5730\u4e0b\u6240\u6709\u6b63\u5728\u53d1\u751f\u7684\u4e8b\uff0c\u8fd9\u51e0\u4f4d\u516c\u4e3b\u4fbf\u6bcf\u5929\u90fd\u6765\u8fd9\u91cc\u89c2\u770b\u4eba\u95f4\u751f\u6d3b\u8da3\u4e8b\u3002\u6b64\u65f6\u5979\u4eec\u6b63\u56f4\u4f5c\u4e00\u5708\u901a\u8fc7\u955c\u5b50\u89c2\u770b\u4eba\u95f4\u5730\u754c\uff0c\u773c\u524d\u7684\u4e00\u5e55\u4ee4\u4e5d\u4f4d\u516c\u4e3b\u9707\u60ca\uff0c\u53ea\u89c1\u4eba\u95f4\u72fc\u70df\u56db\u8d77\uff0c\u5200\u5149\u5251\u5f71\uff0c\u4e0d\u7528\u4efb\u4f55\u97f3\u54cd\u8bbe\u5907\u5c31\u80fd\u5728\u4e5d\u9704\u4e91\u5916\u542c\u5230\u6740\u58f0\u9635\u9635\uff0c\u53ea\u89c1\u53cc\u65b9\u90fd\u5df2\u6b7b\u4f24\u8fc7\u534a\uff0c\u5269\u4e0b\u7684\u58eb\u5175\u8fdb\u9000\u4e24\u96be\uff0c\u4e24\u8fb9\u7684\u5927\u5c06\u8fd8\u5728\u4e0b\u8fbe\u7740\u5411\u524d\u51b2\u950b\u7684\u547d\u4ee4\u3002\u89c1\u5230\u8fd9\u4e00\u5e55\u5fc3\u5730\u5584\u826f\u7684\u516d\u516c\u4e3b\u4e0d\u5fcd\u518d\u770b\u4e0b\u53bb\u4e86\uff0c\u4fbf\u626d\u5934\u95ee\u5979\u4eec\u7684\u5927\u59d0\uff1a\u4eba\u95f4\u4e3a\u4f55\u5982\u6b64\u81ea\u76f8\u6b8b\u6740\uff1f\u96be\u9053\u4ed6\u4eec\u90fd\u75af\u4e86\u4e0d\u6210\uff01\u5927\u59d0\u6df1\u6df1\u53f9\u4e86\u53e3\u6c14\u7b54\u5230\uff1a\u8fd8\u4e0d\u662f\u4eba\u7c7b\u7684\u5229\u76ca\u718f\u5fc3\uff0c\u8d2a\u5b57\u4f5c\u795f\u7684\u7ed3\u679c\u554a\uff0c\u672c\u6765\u81ea\u5df1\u7684\u9886\u5730\u5c31\u5df2\u7ecf\u4e0d\u5c0f\u4e86\uff0c\u767e\u59d3\u4e5f\u5b89\u5f97\u5b89\u5c45\u4e50\u4e1a\uff0c\u53ef\u662f\u8fd9\u4e9b\u8d2a\u5fc3\u5c0f\u4eba\uff0c\u975e\u8981\u541e\u5e76\u4ed6\u4eba\u8d22\u4ea7\uff0c\u9738\u5360\u4eba\u5bb6\u571f\u5730\uff0c\u65b9\u663e\u5176\u9738\u4e3b\u5b9e\u529b\uff0c\u5c31\u8fd9\u6837\u5404\u8def\u8bf8\u4faf\u5404\u4e0d\u76f8\u8ba9\uff0c\u73b0\u5728\u7ec8\u4e8e\u917f\u6210\u6218\u4e89\u3002\u54ce\u2026\u2026\u53c8\u8981\u5929\u4e0b\u5927\u4e71\u4e86\uff01\u516d\u516c\u4e3b\u542c\u5b8c\u8d77\u8eab\u6012\u9053\uff1a\u96be\u9053\u5c31\u7531\u4ed6\u4eec\u8fd9\u6837\u4e0d\u6210\uff1f\u90a3\u4eba\u95f4\u5c82\u4e0d\u662f\u8981\u5927\u4e71\uff0c\u4e0d\u884c\uff0c\u6211\u5b9a\u8981\u4e0b\u754c\u7ba1\u4ed6\u4e00\u7ba1\uff01\u4e0d\u7b49\u51e0\u4f4d\u59d0\u59b9\u529d\u8bf4\uff0c\u516d\u516c\u4e3b\u9a7e\u4e91\u7fe9\u7fe9\u98de\u5411\u4eba\u95f4\u2026\u2026  ";
      this.logoOffset = 24;
      this.logoDir = 1;
      this.currentMessage = "";
      this.lootTable = new int[]{2, 43, 63, 83};
      this.battleSkills = new String[0];
      this.skillCosts = new int[]{2, 3, 4, 5, 6, 7};
      this.battleButtons = new int[][]{{79, 97, 79, 61}, {129, 147, 165, 147}};
      this.rotateOrder = new int[]{3, 4, 5, 4};
      this.shopLists = new int[][]{{2, 8, 9, 10, 19}, {2, 13, 14, 15, 29, 33, 21}, {2, 19, 20, 21, 22, 25}};
      this.panelPositions = new int[][]{{176, 176, 176, 176, 176, 176}, {55, 75, 95, 115, 135, 155}};
      // The three intro pictures start right of the screen and slide left 50 pixels per frame to
      // the centre at 88: titleX goes 234, 184, 134, then 84, which is clamped to 88.
      this.titleX = 234;
      this.secondX = 223;
      this.thirdX = 236;
      // The door images start at the screen edges, leftDoorX at its default 0 and rightDoorX at
      // 176, and updateIntro slides them to the centre.
      this.rightDoorX = 176;
      this.logoX = 88;
      this.itemCategories = new String[]{"\u4efb\u52a1\u7c7b", "\u6389\u843d\u7c7b", "\u52a0\u8840\u6216\u9b54\u6cd5", "\u5175\u5668",
            "\u62a4\u7532"};
      this.cheatLevels = new int[]{0, 1, 2, 5, 8, 9, 10, 11, 12, 13, 14};
      this.stateTitle = 0;
      this.stateHelp = 1;
      this.stateOptions = 2;
      this.stateAbout = 3;
      this.statePauseMenu = 4;
      this.stateLoading = 5;
      this.stateBattle = 6;
      this.stateMap = 7;
      this.stateDialog = 8;
      this.stateStatus = 10;
      this.stateShop = 11;
      this.stateExit = 12;
      this.screenState = this.stateTitle;
      this.baseSpeed = 100;
      this.frameDelayMillis = 100;
      this.running = true;
      this.pendingKey = 100;
      this.midlet = midlet;
      this.screenWidth = 176;
      this.screenHeight = 208;
      this.menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.backgroundImage = this.loadImage("first");
      this.menuSideImage = this.loadImage("menuSide_image");
      this.menuCurtainImage = this.loadImage("menuCurtain_image");
      this.introPhase1 = true;
      this.firstLoad = true;
      // run starts on this thread; lastTimeMillis below starts the rest timer of the first
      // picture.
      new Thread(this).start();
      this.lastTimeMillis = System.currentTimeMillis();
   }

   /**
    * Loads the text and images the title menu needs, and reads the stored volume from the first
    * int of record store ChouNN. updateIntro calls it once while the third picture is centred, and
    * imagesLoaded lets the intro continue.
    */
   private void loadMenuAssets() {
      // Slashes in the string force line breaks, and wrapText cuts longer parts every 16
      // characters.
      this.contactLines = this.wrapText("\u5f00\u53d1\u5546:/\u793a\u4f8b\u8f6f\u4ef6\u516c\u53f8/-\u793a\u4f8b\u56e2\u961f/\u90ae\u7bb1\uff1a/contact@/studio.example/\u7535\u8bdd\uff1a/000-00000000/000-00000000",
            16);
      this.helpLines = this.wrapText("\u5728\u6f2b\u6e38\u72b6\u6001\u4e0b:/\u6570\u5b572:/\u5411\u4e0a\u79fb\u52a8\u4e3b\u89d2/\u6570\u5b574:/\u5411\u5de6\u79fb\u52a8\u4e3b\u89d2/\u6570\u5b576:/\u5411\u53f3\u79fb\u52a8\u4e3b\u89d2/\u6570\u5b578:/\u5411\u4e0b\u79fb\u52a8\u4e3b\u89d2/\u6570\u5b575:/\u89e6\u53d1\u5bf9\u8bdd/#\u53f7\u952e:/\u8c03\u51fa\u5c0f\u5730\u56fe/\u65b9\u5411\u952e:\u79fb\u52a8\u4e3b\u89d2/\u786e\u8ba4\u952e:\u89e6\u53d1\u5bf9\u8bdd/\u53f3\u8f6f\u952e:\u67e5\u770b\u72b6\u6001/\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d/\u6309\u5de6\u8f6f\u952e\u5747\u53ef/\u8fd4\u56de\u83dc\u5355\u3002",
            16);
      this.menuFontImage = this.loadImage("menu_font");
      this.hpImage = this.loadImage("Hp_Mp_image");
      // The first stored int is the volume. With no record, readInts yields 0, which keeps the
      // music off.
      this.volume = this.readInts(this.readRecord("ChouNN"), 1)[0];
      this.imagesLoaded = true;
   }

   /**
    * Starts a LevelLoader thread. run calls this when the intro curtains reopen after a new game
    * was chosen.
    */
   public void startWorker() {
      new LevelLoader(this).start();
   }

   /**
    * Builds everything the map currentMap needs. It reads the save record if hasSave is set, and
    * on the first call creates the buffer, images and parsed texts. It resets game state when
    * storyMode marks a new game, loads both tile layers, derives walkGrid, places the player at
    * spawnX and spawnY, centres the camera and creates the map's NPCs. paint calls it while a fade
    * covers the screen, and it clears levelLoading at the end.
    */
   public void loadLevel() {
      System.gc();
      // A save exists only if the record's second int, the number of ints saved, is non-zero. The
      // record is then read again with that count, and int 2 names the map.
      if (this.hasSave) {
         int[] stored = this.readInts(this.readRecord("ChouNN"), 2);
         if (stored[1] != 0) {
            this.saveData = this.readInts(this.readRecord("ChouNN"), stored[1]);
            this.currentMap = this.saveData[2];
         } else {
            this.hasSave = false;
         }
      }
      // Built once per run: the screen buffer, map tiles, intro and interface images, character
      // images, parsed quest dialogs, sprite origins, item info and chapter texts.
      if (this.firstLoad) {
         this.buffer = Image.createImage(this.screenWidth, this.screenHeight);
         this.bufferGraphics = this.buffer.getGraphics();
         this.firstGameImage1 = this.loadImage("firstGameImg1");
         this.firstGameImage2 = this.loadImage("firstGameImg2");
         // Tile files 1 to 95 go to indices 0 to 94.
         this.mapImages = new Image[95];
         for (int k = 0; k < 95; k++) {
            this.mapImages[k] = this.loadImage("map/" + (k + 1));
         }
         this.sideImage = this.loadImage("side_image");
         this.menuImage = this.loadImage("menu_image");
         this.cloudImage = this.loadImage("cloud_image");
         this.mirrorImage = this.loadImage("mirror_image");
         this.alphaImage = this.loadImage("alpha_image");
         this.fightFontImage = this.loadImage("fightFont_image");
         this.directImage = this.loadImage("direct_image");
         // Only the indices below are loaded; a speaker or sprite that points at any other index
         // finds null.
         this.charImages = new Image[45];
         this.charImages[0] = this.loadImage("charactor/0");
         this.charImages[1] = this.loadImage("charactor/1");
         this.charImages[2] = this.loadImage("charactor/2");
         this.charImages[3] = this.loadImage("charactor/3");
         this.charImages[5] = this.loadImage("charactor/5");
         this.charImages[6] = this.loadImage("charactor/6");
         this.charImages[7] = this.loadImage("charactor/7");
         this.charImages[12] = this.loadImage("charactor/12");
         this.charImages[14] = this.loadImage("charactor/14");
         this.charImages[21] = this.loadImage("charactor/21");
         this.charImages[22] = this.loadImage("charactor/22");
         this.charImages[23] = this.loadImage("charactor/23");
         this.charImages[24] = this.loadImage("charactor/24");
         this.charImages[25] = this.loadImage("charactor/25");
         this.charImages[26] = this.loadImage("charactor/26");
         this.charImages[27] = this.loadImage("charactor/27");
         this.charImages[28] = this.loadImage("charactor/28");
         this.charImages[29] = this.loadImage("charactor/29");
         this.charImages[30] = this.loadImage("charactor/30");
         this.charImages[31] = this.loadImage("charactor/31");
         this.charImages[32] = this.loadImage("charactor/32");
         this.charImages[33] = this.loadImage("charactor/33");
         this.charImages[34] = this.loadImage("charactor/34");
         this.charImages[40] = this.loadImage("charactor/40");
         // Sized by row 0 of questTable and filled by row 7. Both rows have two entries, so every
         // slot is filled.
         this.questDialogs = new String[this.questTable[0].length][][][];
         this.questSpeakers = new int[this.questTable[0].length][][];
         for (int k = 0; k < this.questTable[7].length; k++) {
            // Speech lines wrap at 12 characters.
            this.questDialogs[k] = this.parseDialog(this.storyTexts[this.questTable[7][k]], 12);
            this.questSpeakers[k] = new int[this.questDialogs[k].length][];
            for (int page = 0; page < this.questSpeakers[k].length; page++) {
               this.questSpeakers[k][page] = new int[this.questDialogs[k][page].length];
               for (int speech = 0; speech < this.questSpeakers[k][page].length; speech++) {
                  // the first letter of a speech names its speaker
                  this.questSpeakers[k][page][speech] = this.questDialogs[k][page][speech][0].charAt(0) - 65;
                  this.questDialogs[k][page][speech][0] = this.questDialogs[k][page][speech][0].substring(1);
               }
            }
         }
         // Hint text wraps at 10 characters to fit the narrow hint column of the status page.
         this.hintLines = this.wrapText("\u6309#\u952e\u53ef\u8c03\u51fa\u5c0f\u5730\u56fe\u3002/\u53ef\u5728\u83dc\u5355\u7684\u9009\u9879\u4e2d\u8bbe\u7f6e\u662f\u5426\u5168\u5c4f\u6a21\u5f0f\u3002",
               10);
         // Origins must exist before any sprite is drawn, so they are built here with the rest of
         // the first-load data.
         this.buildOrigins();
         // Walks the items backwards and builds each info text as slash-separated parts, so that
         // wrapText later starts a new line for each part.
         this.itemInfo = new String[this.itemNames.length][];
         for (int k = this.itemNames.length - 1; k > -1; k--) {
            String info = this.itemDescs[k];
            if (info != "") {
               info = info + "/";
            }
            // Only positive bonuses get a line; row 18 gets both a life line (240) and an inner
            // power line (170).
            if (this.itemStats[k][1] > 0) {
               info = info + "+\u751f\u547d\u503c" + this.itemStats[k][1] + "/";
            }
            if (this.itemStats[k][2] > 0) {
               info = info + "+\u5185\u529b\u503c" + this.itemStats[k][2] + "/";
            }
            if (this.itemStats[k][3] > 0) {
               info = info + "+\u653b\u51fb\u529b" + this.itemStats[k][3] + "/";
            }
            if (this.itemStats[k][4] > 0) {
               info = info + "+\u9632\u5fa1\u529b" + this.itemStats[k][4] + "/";
            }
            // Type 0 items show no price and type 1 only the sell price. Others show twice the
            // base as the shop price and the base as the sell price, so row 8 shows 26 and 13.
            if (this.itemStats[k][5] > 0 && this.itemStats[k][0] != 0) {
               if (this.itemStats[k][0] != 1) {
                  info = info + "\u552e\u4ef7:" + this.itemStats[k][5] * 2 + "\u5200\u5e01/";
               }
               info = info + "\u56de\u6536:" + this.itemStats[k][5] + "\u5200\u5e01/";
            }
            // Info lines wrap at 7 characters to fit beside the item list.
            this.itemInfo[k] = this.wrapText(info, 7);
         }
         // One wrapped page for each chapterTable column, at 12 characters per line.
         this.chapterTexts = new String[this.chapterTable[0].length][];
         for (int k = 0; k < this.chapterTexts.length; k++) {
            this.chapterTexts[k] = this.wrapText(this.storyTexts[this.chapterTable[1][k]], 12);
         }
         // The battle layers use MapData's fixed battle maps and are reused for every battle.
         this.battleLayerA = new TileMap(this.mapImages, MapData.battleGround, 16, 16, this.screenWidth, this.screenHeight);
         this.battleLayerB = new TileMap(this.mapImages, MapData.battleOverlay, 16, 16, this.screenWidth, this.screenHeight);
         this.firstLoad = false;
      }
      // A new game resets the spawn point, quests, bag, coins, every cursor and flag, and every
      // event's done flag. The buffers and images from the first load stay.
      if (this.storyMode) {
         this.spawnDirection = 1;
         this.spawnX = 5;
         this.spawnY = 4;
         // One quest, id 0, in state 0 (open).
         this.questState = new int[][]{{0}, {0}};
         // The bag starts with items 27 and 33.
         this.bagItems = new int[]{27, 33};
         this.armorId = -1;
         this.weaponId = -1;
         this.coins = 100;
         this.targetNpcId = 0;
         this.currentEvent = 0;
         this.triggerStep = 0;
         this.nextMap = 0;
         this.actionCooldown = 0;
         this.cheatLevelIndex = 0;
         this.dialogPage = 0;
         this.dialogLineOffset = 0;
         this.shopScroll = 0;
         this.shopSelected = 0;
         this.shopAction = 0;
         this.previewFrame = 0;
         this.battleHits = 0;
         this.battleCommand = 0;
         this.bagScroll = 0;
         this.bagCursor = 0;
         this.curtainStep = 0;
         this.textCount = 0;
         this.panelIndex = 0;
         this.chapterPending = false;
         this.mapVisible = false;
         this.returningHome = false;
         this.reachedTarget = false;
         this.fleeFailed = false;
         this.optionsCursorOn = false;
         this.canAct = false;
         this.gameOver = false;
         this.shopMenuOpen = false;
         this.transitionBusy = false;
         this.itemCancelSelected = false;
         this.itemMenuOpen = false;
         this.statusClosing = false;
         this.bagPanelOpen = false;
         this.strengthLow = false;
         this.statusOpen = false;
         this.bigMapOpen = false;
         this.scriptRunning = false;
         this.wipeReverse = false;
         this.wipeClosing = false;
         // Clearing the done flags lets event 0 fire again on the spawn tile.
         for (int k = 0; k < this.eventTable.length; k++) {
            this.eventTable[k][5] = 0;
         }
         this.menuTextDir = 3;
         this.menuTextX = 32;
         this.panelY = 18;
         this.textLines = null;
         this.logoOffset = 24;
         this.logoDir = 1;
         this.currentMessage = "";
         this.textOwners = null;
         this.shopItems = null;
      }
      // The layers are created once; later loads only give them new map data through setMap.
      if (this.mapLayerA == null) {
         this.mapLayerA = new TileMap(this.mapImages, MapData.groundLayer(this.currentMap), 16, 16, this.screenWidth, this.screenHeight);
         this.mapLayerB = new TileMap(this.mapImages, MapData.overlayLayer(this.currentMap), 16, 16, this.screenWidth, this.screenHeight);
      } else {
         this.mapLayerA.setMap(MapData.groundLayer(this.currentMap));
         this.mapLayerB.setMap(MapData.overlayLayer(this.currentMap));
      }
      // A cell is set to 1 when either layer holds any tile from blockingTiles; the inner loop
      // stops at the first match.
      this.walkGrid = new byte[this.mapLayerA.map.length][this.mapLayerA.map[0].length];
      for (int row = 0; row < this.mapLayerA.map.length; row++) {
         for (int col = 0; col < this.mapLayerA.map[0].length; col++) {
            for (int k = this.blockingTiles.length - 1; k >= 0; k--) {
               if (this.mapLayerA.map[row][col] == this.blockingTiles[k] || this.mapLayerB.map[row][col] == this.blockingTiles[k]) {
                  this.walkGrid[row][col] = 1;
                  break;
               }
            }
         }
      }
      // The first load creates the player at level 1. Later loads re-initialise it at the spawn
      // point but keep its current level.
      if (this.player == null) {
         this.player = new Monster(this, "\u9f50\u5ba3\u738b", 0, 0, 0, 1, this.spawnX, this.spawnY, this.spawnDirection, -1);
      } else {
         this.player.init("\u9f50\u5ba3\u738b", 0, 0, 0, this.player.level, this.spawnX, this.spawnY, this.spawnDirection, -1);
      }
      // The camera and map layers start on the player, with its movement stopped until updateGame
      // runs.
      this.activeActor = this.player;
      this.activeActor.stopped = true;
      this.activeActor.centerOn(this.player.x, this.player.y);
      this.mapLayerA.offsetX = this.mapLayerB.offsetX = this.player.offsetX;
      this.mapLayerA.offsetY = this.mapLayerB.offsetY = this.player.offsetY;
      // Map numbers start at 1, so map m uses row m - 1 of MapData's NPC tables.
      this.npcNames = MapData.npcNames[this.currentMap - 1];
      this.npcValues = MapData.npcValues[this.currentMap - 1];
      this.npcCount = this.npcNames.length;
      // One extra slot for the player, filled below after the NPCs.
      this.npcs = new Monster[this.npcCount + 1];
      if (this.npcCount != 0) {
         for (int k = 0; k < this.npcCount; k++) {
            // A failing constructor prints its index and arguments and leaves that slot null.
            try {
               this.npcs[k] = new Monster(this, this.npcNames[k], this.npcValues[0][k], this.npcValues[1][k], this.npcValues[2][k],
                     this.npcValues[3][k], this.npcValues[4][k], this.npcValues[5][k], this.npcValues[6][k], this.npcValues[7][k]);
            } catch (Exception e) {
               System.out.println("i=" + k);
               System.out.println("npcName[i]=" + this.npcNames[k]);
               System.out.println("npcValue[0][i]=" + this.npcValues[0][k]);
               System.out.println("npcValue[1][i]=" + this.npcValues[1][k]);
               System.out.println("npcValue[2][i]=" + this.npcValues[2][k]);
               System.out.println("npcValue[3][i]=" + this.npcValues[3][k]);
               System.out.println("npcValue[4][i]=" + this.npcValues[4][k]);
               System.out.println("npcValue[5][i]=" + this.npcValues[5][k]);
               System.out.println("npcValue[6][i]=" + this.npcValues[6][k]);
               System.out.println("npcValue[7][i]=" + this.npcValues[7][k]);
            }
         }
      }
      // Two rows, y and index, with room for every actor including the player.
      this.visibleNpcOrder = new int[2][this.npcCount + 1];
      this.npcs[this.npcCount] = this.player;
      this.sortVisibleNpcs();
      System.gc();
      // Clearing this lets updateLoading finish the loading screen and lets paint end a fade.
      this.levelLoading = false;
   }

   // collects the actors on screen and sorts them by y for drawing
   void sortVisibleNpcs() {
      this.visibleNpcCount = 0;
      for (int k = 0; k < this.npcCount + 1; k++) {
         // An actor counts as on screen when it is not dead, its y plus the camera offset lies
         // between 0 and 236 (the screen height plus 28), and its x plus the offset lies between
         // -16 and 192.
         if (this.npcs[k].y + this.mapLayerA.offsetY > 0 && this.npcs[k].y + this.mapLayerA.offsetY < this.screenHeight + 28
               && this.npcs[k].x + this.mapLayerA.offsetX > -16
               && this.npcs[k].x + this.mapLayerA.offsetX < this.screenWidth + 16 && !this.npcs[k].dead) {
            this.visibleNpcOrder[0][this.visibleNpcCount] = this.npcs[k].y;
            this.visibleNpcOrder[1][this.visibleNpcCount] = k;
            this.visibleNpcCount++;
         }
      }
      // An exchange sort on y, so actors lower on the screen are drawn later and overlap those
      // above them.
      for (int k = 0; k < this.visibleNpcCount; k++) {
         for (int other = k; other < this.visibleNpcCount; other++) {
            if (this.visibleNpcOrder[0][other] < this.visibleNpcOrder[0][k]) {
               int y = this.visibleNpcOrder[0][k];
               this.visibleNpcOrder[0][k] = this.visibleNpcOrder[0][other];
               this.visibleNpcOrder[0][other] = y;
               int index = this.visibleNpcOrder[1][k];
               this.visibleNpcOrder[1][k] = this.visibleNpcOrder[1][other];
               this.visibleNpcOrder[1][other] = index;
            }
         }
      }
   }

   /**
    * Draws the screen for screenState, the pause box on top if paused, and then one transition:
    * the intro curtains, the zoom wipe or the fade. The fade also advances here: its step changes
    * on every paint, and at full strength it switches chapter pages and loads the next map.
    */
   protected void paint(Graphics graphics) {
      // DirectGraphics is taken from the first Graphics that paint receives, and the intro's rest
      // timer restarts with that first frame.
      if (!this.graphicsReady) {
         this.lastTimeMillis = System.currentTimeMillis();
         this.directGraphics = DirectUtils.getDirectGraphics(graphics);
         this.graphicsReady = true;
      }
      graphics.setFont(this.menuFont);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.drawMode(graphics, this.screenState);
      // The pause box is drawn over any screen until the right soft key resumes.
      if (this.paused) {
         graphics.setColor(16777215);
         graphics.fillRoundRect(20, 70, 136, 68, 6, 6);
         graphics.setColor(0);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         graphics.drawRoundRect(20, 70, 136, 68, 6, 6);
         this.drawOutlinedText("\u6e38\u620f\u6682\u505c\u4e2d\uff0c", 16777215, 0, graphics, this.screenWidth >> 1, 90, 17);
         this.drawOutlinedText("\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed\uff0c", 16777215, 0, graphics, this.screenWidth >> 1, 110, 17);
      }
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // Curtains: four copies of menuCurtainImage, 22 pixels apart on each side, moved inward by
      // introWipe, which run changes.
      if (this.introWipe != 0) {
         for (int k = 0; k < 4; k++) {
            graphics.drawImage(this.menuCurtainImage, -1 + this.introWipe - 88 + k * 22, 49, 0);
            graphics.drawImage(this.menuCurtainImage, this.screenWidth + 1 - this.introWipe + k * 22, 49, 0);
         }
      } else if (this.wipeActive) {
         this.drawWipe(graphics);
      } else if (this.wipeStep != 0) {
         // Fading out: the opacity rises by 2 per paint (3, 5, ... 15), so the screen is fully
         // covered after eight frames. Nothing advances while a load is running.
         if (!this.wipeClosing && !this.levelLoading) {
            this.wipeStep += 2;
            if (this.wipeStep > 15) {
               this.wipeStep = 15;
               this.wipeClosing = true;
               // Events 2 and 6 take two fades. The first only hides the map to show a chapter
               // page; the second, started by a key on that page, sets the spawn point and next
               // map and allows the load.
               if (this.currentEvent == 2) {
                  if (!this.chapterPending) {
                     this.chapterPending = true;
                     this.mapVisible = false;
                  } else {
                     this.mapVisible = true;
                     this.spawnX = 14;
                     this.spawnY = 5;
                     this.spawnDirection = 3;
                     this.nextMap = 2;
                     this.scriptRunning = false;
                     this.chapterPending = false;
                  }
               } else if (this.currentEvent == 6) {
                  if (!this.chapterPending) {
                     this.chapterPending = true;
                     this.mapVisible = false;
                  } else {
                     this.chapterPending = false;
                     this.mapVisible = true;
                     this.spawnX = 14;
                     this.spawnY = 5;
                     this.nextMap = 4;
                     this.scriptRunning = false;
                  }
               } else {
                  // Any other fade reveals the map.
                  this.mapVisible = true;
               }
               // The fade of event 0 reveals the map the loading screen already built, so only
               // later events load here. loadLevel runs inside paint while the screen is covered.
               if (this.currentEvent != 0 && !this.chapterPending) {
                  this.levelLoading = true;
                  this.currentMap = this.nextMap;
                  this.loadLevel();
               }
            }
         } else if (!this.levelLoading) {
            this.wipeStep -= 2;
            if (this.wipeStep < 0) {
               this.wipeStep = 0;
               this.wipeClosing = false;
            }
         }
         // Colour 0 is black, so the fade darkens to black and back.
         this.fillPattern(graphics, this.wipeStep, 0);
      }
   }

   /**
    * States 0 to 5 share the title screen, and states 8, 10 and 11 draw the map under a dialog or
    * a sliding panel. Any other number draws nothing.
    */
   void drawMode(Graphics graphics, int state) {
      switch (state) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            this.drawTitle(graphics);
            break;
         case 6:
            this.drawBattle(graphics);
            break;
         case 7:
            this.drawGame(graphics);
            break;
         case 8:
            this.drawGame(graphics);
            this.drawMirror(graphics);
            break;
         case 10:
            this.drawGame(graphics);
            this.drawMenu(graphics);
            break;
         case 11:
            this.drawGame(graphics);
            this.drawMenu(graphics);
            break;
         default:
            break;
      }
   }

   // fills the screen with a translucent ARGB4444 color
   public final void fillPattern(Graphics graphics, int alpha, int color) {
      // The alpha goes in the top 4 bits of ARGB4444, so with alpha 15 and colour 0 each pixel is
      // opaque black.
      int pixel = alpha << 12 | color;
      for (int k = 0; k < fillPixels.length; k++) {
         fillPixels[k] = (short) pixel;
      }
      DirectGraphics pixelGraphics = DirectUtils.getDirectGraphics(graphics);
      // Strips start at y 0, 20, ... 200, eleven in all; the last one extends past the 208-pixel
      // screen and is clipped.
      for (int y = 0; y < 208; y += 20) {
         pixelGraphics.drawPixels(fillPixels, true, 0, 176, 0, y, 176, 20, 0, 4444);
      }
   }

   /**
    * Starts one of four transitions toward the screen next: 0 closes and reopens the curtains, 1
    * zooms the current screen out, 2 zooms the next screen in, and 3 fades. Types 1 and 2 copy a
    * screen into buffer right away, so anything that copy should show must be set before this
    * call.
    */
   void setTransition(int type, int next) {
      this.transitionType = type;
      this.wipeClosing = false;
      this.nextScreen = next;
      if (type == 0) {
         this.introWipe = 1;
      } else if (type == 1) {
         this.wipeClosing = true;
         this.wipeReverse = true;
         this.wipeActive = true;
         this.drawMode(this.bufferGraphics, this.screenState);
         // Type 1 at the end of the intro text also leaves storyMode. textCount moves one past the
         // text so that updateGame does not start this transition again.
         if (this.storyMode && this.textCount == this.introText.length()) {
            this.storyMode = false;
            this.textCount++;
         }
         // The zoom out starts at full size and shrinks; the zoom in below starts at 1 pixel and
         // grows.
         this.curtainWidth = this.screenWidth;
         this.wipeWidth = this.screenWidth + 2;
      } else if (type == 2) {
         this.wipeActive = true;
         this.wipeReverse = false;
         this.wipeWidth = 1;
         this.curtainWidth = 1;
         this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         // The next screen is drawn into the buffer now, while screenState still names the old
         // one.
         this.drawMode(this.bufferGraphics, next);
      } else if (type == 3) {
         // paint raises wipeStep from this starting value.
         this.wipeStep = 1;
      }
   }

   /**
    * Advances and draws the zoom wipes. Zoom in (type 2): the line area grows 50 pixels per frame
    * (51, 101, 151, 176), then the picture grows 30 per frame (31, 61, ... 151, 178), and at 178
    * the state switches and the wipe ends. Zoom out (type 1): the state switches on the first
    * frame, the picture shrinks from 178 by 30 to 0, and then the line area shrinks by 50 to 0,
    * which ends the wipe.
    */
   void drawWipe(Graphics graphics) {
      int step = 30;
      if (this.wipeClosing) {
         if (this.curtainWidth == 0) {
            this.loadProgress = 0;
            this.wipeActive = false;
            this.menuCursor = 0;
            this.screenState = this.nextScreen;
         }
         // At full size the target state takes over; for a zoom in this is also the end of the
         // wipe.
         if (this.wipeWidth == this.screenWidth + 2) {
            this.screenState = this.nextScreen;
            this.animTick = 0;
            if (this.transitionType == 2) {
               this.loadProgress = 0;
               this.wipeActive = false;
               this.menuCursor = 0;
            }
         } else if (this.wipeWidth == 0) {
            // Once the picture is gone, the line area shrinks by 50 per frame: 176, 126, 76, 26,
            // 0.
            this.curtainWidth = this.curtainWidth - step - 20 < 0 ? 0 : this.curtainWidth - step - 20;
         }
         if (!this.wipeReverse) {
            this.wipeWidth = this.wipeWidth + step > this.screenWidth + 2 ? this.screenWidth + 2 : this.wipeWidth + step;
         } else {
            this.wipeWidth = this.wipeWidth - step < 0 ? 0 : this.wipeWidth - step;
         }
      } else {
         if (this.curtainWidth == this.screenWidth) {
            this.wipeClosing = true;
         }
         this.curtainWidth = this.curtainWidth + step + 20 > this.screenWidth ? this.screenWidth : this.curtainWidth + step + 20;
      }
      // The height follows the width at the 176:208 screen ratio, and the rectangle stays centred.
      int left = this.screenWidth - this.wipeWidth >> 1;
      int height = 208 * this.wipeWidth / 176;
      int top = this.screenHeight - height >> 1;
      int curtainLeft = this.screenWidth - this.curtainWidth >> 1;
      int curtainHeight = 208 * this.curtainWidth / 176;
      int curtainTop = this.screenHeight - curtainHeight >> 1;
      graphics.setClip(left, top, this.wipeWidth, height);
      graphics.drawImage(this.buffer, this.screenWidth >> 1, this.screenHeight >> 1, 3);
      // While smaller than the screen, the picture gets a white frame and four lines from the
      // screen corners to its corners, clipped to the curtain area.
      if (this.wipeWidth < this.screenWidth) {
         graphics.setColor(16777215);
         graphics.drawRect(left, top, this.wipeWidth - 1, height - 1);
         graphics.setClip(curtainLeft, curtainTop, this.curtainWidth, curtainHeight);
         graphics.drawLine(0, 0, left, top + height);
         graphics.drawLine(this.screenWidth, 0, left, top);
         graphics.drawLine(this.screenWidth, this.screenHeight, left + this.wipeWidth, top);
         graphics.drawLine(0, this.screenHeight, left + this.wipeWidth, top + height);
      }
   }

   /**
    * Draws every state of the title family: a white background (black for loading), the title
    * animation and bars, then the help, options, about or loading overlay.
    */
   private void drawTitle(Graphics graphics) {
      graphics.setColor(16777215);
      if (this.screenState == this.stateLoading) {
         graphics.setColor(0);
      }
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      // menuSet 0 labels the panels for the title, and 1 labels them for the pause menu and the
      // other states of the title family.
      int menuSet = 1;
      if (this.screenState == this.stateTitle) {
         menuSet = 0;
      }
      this.drawHud(graphics, menuSet);
      switch (this.screenState) {
         case 1:
            this.drawPanel(graphics, 63, this.menuScroll, 15, this.helpLines);
            break;
         case 2:
            this.drawVolumeMenu(graphics);
            break;
         case 3:
            this.drawPanel(graphics, 63, this.menuScroll, 15, this.contactLines);
            break;
         case 5:
            this.drawLoading(graphics);
            break;
         default:
            break;
      }
   }

   /**
    * Draws the title scene. Until the third picture is gone it shows the sliding intro pictures;
    * after that it shows the scrolling backdrop and the doors. It then adds the six menu panels
    * once the logo reaches its corner, the logo, the top and bottom bars, the sparkles and the
    * blinking prompt.
    */
   private void drawHud(Graphics graphics, int menuSet) {
      if (this.screenState != this.stateLoading) {
         graphics.setColor(16319509);
         graphics.fillRect(0, 0, this.screenWidth, 20);
         // Right after the logo lands it shakes: every other frame the drawing shifts down by (5 -
         // introTicks) * 4 pixels, 20 at first and 4 last.
         if (this.logoY == 159 && this.introTicks < 5 && this.thirdX == -150 && this.animTick % 2 == 0) {
            graphics.translate(0, (5 - this.introTicks) * 4);
         }
         if (this.thirdX != -150) {
            graphics.drawImage(this.backgroundImage, this.titleX, this.screenHeight >> 1, 3);
            if (this.secondImage2 != null) {
               graphics.drawImage(this.secondImage1, this.secondX, 81, 3);
               graphics.drawImage(this.secondImage2, this.secondX, 131, 3);
            }
            if (this.thirdImage != null) {
               graphics.drawImage(this.thirdImage, this.thirdX, this.screenHeight >> 1, 3);
            }
         } else if (this.introWipe == 0 || this.wipeClosing || this.menuReady) {
            // The backdrop scrolls one pixel per frame, and two copies a screen width apart cover
            // the gap.
            graphics.drawImage(this.fourthImage1, -this.animTick % this.screenWidth, this.screenHeight >> 1, 6);
            graphics.drawImage(this.fourthImage1, this.screenWidth - this.animTick % this.screenWidth, this.screenHeight >> 1, 6);
            graphics.drawImage(this.fourthImage2, this.leftDoorX, 52, 24);
            graphics.drawImage(this.fourthImage3, this.rightDoorX, 52, 20);
         }
         // The panels appear only after the logo has slid to x 24.
         if (this.logoX == 24) {
            for (int k = 0; k < 6; k++) {
               graphics.setColor(16015622);
               graphics.fillRoundRect(this.panelPositions[0][k], 82, 17, 75, 6, 6);
               // Entries 0 to 5 of `menuLabelColumns` label the title menu and 6 to 11 the pause menu.
               // Each label is a 16-pixel column of `menuFontImage`.
               this.drawSprite(graphics, this.menuFontImage, this.panelPositions[0][k] + 1, 90, this.menuLabelColumns[k + menuSet * 6] * 16, 0, 16, 64);
               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               if (k == this.menuCursor) {
                  // The highlight image is drawn only once the last panel has reached rest.
                  if (this.panelPositions[0][5] == this.panelPositions[1][5]) {
                     graphics.drawImage(this.fourthImage7, this.panelPositions[0][k] - 8, 82, 36);
                  }
                  graphics.setColor(16777113);
                  // Two lines run from a fixed point to the top of the chosen panel.
                  graphics.drawLine(52, 124, this.panelPositions[0][k] + 8, 82);
                  graphics.drawLine(51, 124, this.panelPositions[0][k] + 1 + 8, 82);
               } else {
                  graphics.setColor(0);
               }
               graphics.drawRoundRect(this.panelPositions[0][k], 82, 17, 75, 6, 6);
            }
         }
         if (this.fourthImage4 != null) {
            graphics.drawImage(this.fourthImage4, this.logoX, this.logoY, 33);
         }
      }
      // Top and bottom bars of 40 pixels, edged with a row of menuSideImage tiles, frame every
      // title state.
      graphics.setColor(16319509);
      graphics.fillRect(0, 0, this.screenWidth, 40);
      graphics.fillRect(0, this.screenHeight - 40, this.screenWidth, 40);
      for (int k = 0; k < 8; k++) {
         graphics.drawImage(this.menuSideImage, -24 + 25 * k, 38, 0);
         graphics.drawImage(this.menuSideImage, -24 + 25 * k, this.screenHeight - 11 - 38, 0);
      }
      // The sparkles build up over three frames, the left one first, then the centre one, then the
      // right one; the seen flags remember which have already appeared.
      if (!this.menuShown && this.introTicks > 4) {
         if (this.sparkleSeen2) {
            graphics.drawImage(this.fourthImage6, (this.screenWidth >> 1) + 45, 126, 17);
         }
         if (this.sparkleSeen1) {
            graphics.drawImage(this.fourthImage6, this.screenWidth >> 1, 126, 17);
            this.sparkleSeen2 = true;
         }
         graphics.drawImage(this.fourthImage5, (this.screenWidth >> 1) - 45, 126, 17);
         this.sparkleSeen1 = true;
      }
      graphics.setColor(16712194);
      // The prompt blinks, visible on 6 of every 8 frames, until the menu opens.
      if (this.introTicks > 9 && !this.menuShown && this.animTick % 8 < 6) {
         this.drawOutlinedText("\u6309\u20185\u2019\u952e\u8fdb\u5165\u6e38\u620f", 16777215, 0, graphics, this.screenWidth >> 1, 180, 17);
      }
   }

   /**
    * Draws a fixed box with a scrolling text list inside it. y is the scrolled top, and the clip
    * hides lines outside the box.
    */
   public void drawPanel(Graphics graphics, int x, int y, int lineHeight, String[] lines) {
      graphics.setColor(433652);
      graphics.fillRoundRect(55, 75, 118, 84, 8, 8);
      graphics.setColor(16015622);
      graphics.fillRoundRect(59, 79, 110, 76, 8, 8);
      graphics.setClip(55, 81, 118, 74);
      for (int k = 0; k < lines.length; k++) {
         this.drawOutlinedText(lines[k], 16777215, 0, graphics, x, y + k * lineHeight, 20);
      }
   }

   /**
    * Draws the options box with the volume bar and digit and the full-screen choice. The row the
    * cursor is on blinks, visible on 5 of every 10 frames.
    */
   public void drawVolumeMenu(Graphics graphics) {
      graphics.setColor(433652);
      graphics.fillRoundRect(55, 80, 118, 84, 8, 8);
      graphics.setColor(16015622);
      graphics.fillRoundRect(59, 84, 110, 76, 8, 8);
      // The volume changes by `volumeStep` on every drawn frame while a left or right key is held.
      // `handleKeyRelease` sets the step back to 0 on release.
      this.volume += this.volumeStep;
      if (this.volume > 100) {
         this.volume = 100;
      } else if (this.volume < 0) {
         this.volume = 0;
      }
      graphics.setColor(65280);
      // The bar is 32 pixels long at volume 100; volume 70 gives 22 pixels and shows the digit 7.
      graphics.fillRect(120, 109, 32 * this.volume / 100, 5);
      graphics.drawImage(this.hpImage, 114, 106, 0);
      graphics.setColor(0);
      graphics.drawString("\u97f3\u91cf\uff1a", 68, 104, 0);
      graphics.drawString("" + this.volume / 10, 103, 104, 17);
      graphics.drawString("\u5168\u5c4f\uff1a", 68, 133, 0);
      graphics.drawString("\u662f", 110, 133, 0);
      graphics.drawString("\u5426", 135, 133, 0);
      if (!this.optionsCursorOn && this.animTick % 10 < 5) {
         this.drawOutlinedText("" + this.volume / 10, 0, 16777215, graphics, 103, 104, 17);
      }
      if (this.optionsCursorOn && this.animTick % 10 < 5) {
         if (this.fullScreenOption) {
            this.drawOutlinedText("\u662f", 0, 16777215, graphics, 110, 133, 0);
         } else {
            this.drawOutlinedText("\u5426", 0, 16777215, graphics, 136, 133, 0);
         }
      }
   }

   /**
    * A 96-pixel bar filled by loadProgress / 40, so after 20 frames it is half full.
    */
   public void drawLoading(Graphics graphics) {
      graphics.setColor(10357518);
      graphics.fillRect(40, 150, this.screenWidth - 80, 2);
      graphics.setColor(16711680);
      graphics.fillRect(40, 150, (this.screenWidth - 80) * this.loadProgress / 40, 2);
      this.drawOutlinedText("\u52a0\u8f7d\u4e2d", 16711680, 16777215, graphics, 45, 130, 20);
   }

   /**
    * Draws the map screen in one of four forms: the intro text over the opening pictures in
    * storyMode, a chapter page when mapVisible is false, the half-scale big map, or the tile
    * layers with actors. The menu bar and any game-over message go on top.
    */
   public void drawGame(Graphics graphics) {
      if (this.storyMode) {
         graphics.drawImage(this.firstGameImage1, this.logoOffset, 55, 20);
         graphics.drawImage(this.firstGameImage2, 0, 0, 20);
         graphics.setColor(12312063);
         graphics.fillRect(0, 150, this.screenWidth, 58);
         graphics.setColor(16498179);
         graphics.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
         graphics.drawRect(0, 150, this.screenWidth - 1, 57);
         graphics.setClip(0, 155, this.screenWidth, 58);
         graphics.setColor(16777215);
         if (this.textLines != null) {
            int length = this.textLines[0].length;
            for (int k = 0; k < length; k++) {
               // Once there are more than three lines, all of them shift up 16 pixels per extra
               // line so the newest three fill the box.
               this.drawOutlinedText(this.textLines[0][k], 16777215, 0, graphics, 20, 156 + k * 16 - (length > 3 ? length - 3 : 0) * 16, 0);
            }
         }
      } else {
         if (!this.mapVisible) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(15060033);
            int chapter = 0;
            // Finds the chapter whose event number equals currentEvent; if none is found, chapter
            // 0 is kept.
            for (int k = 0; k < this.chapterTable[0].length; k++) {
               if (this.chapterTable[0][k] == this.currentEvent) {
                  chapter = k;
                  break;
               }
            }
            for (int k = 0; k < this.chapterTexts[chapter].length; k++) {
               graphics.drawString(this.chapterTexts[chapter][k], 22, 45 + k * 15, 20);
            }
            // The page for event 6 gets an extra line at the bottom.
            if (this.currentEvent == 6) {
               graphics.setColor(16777215);
               graphics.drawString("\u8bd5\u73a9\u7248\u5230\u6b64\u7ed3\u675f!", this.screenWidth >> 1, 180, 17);
            }
            return;
         }
         if (this.bigMapOpen) {
            graphics.setColor(2960171);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // The big map is half scale: a 16-pixel tile becomes 8 pixels, positions are halved,
            // and the map is centred on screen.
            int left = this.screenWidth - (this.mapLayerA.mapPixelWidth >> 1) >> 1;
            int top = this.screenHeight - (this.mapLayerA.mapPixelHeight >> 1) >> 1;
            graphics.setColor(16105000);
            graphics.fillRoundRect(left, top, this.mapLayerA.mapPixelWidth >> 1, this.mapLayerA.mapPixelHeight >> 1, 10, 10);
            graphics.setColor(2960171);
            // Blocked cells are painted in the background colour, which leaves the walkable ground
            // lit.
            for (int row = 0; row < this.walkGrid.length; row++) {
               for (int col = 0; col < this.walkGrid[0].length; col++) {
                  if (this.walkGrid[row][col] == 1) {
                     graphics.fillRect(left + col * 8, top + row * 8, 8, 8);
                  }
               }
            }
            // The doors of this map are drawn as red boxes, each door length cells wide.
            for (int k = 0; k < this.doors.length; k++) {
               if (this.currentMap == this.doors[k][0]) {
                  graphics.setColor(16711680);
                  graphics.fillRect(left + this.doors[k][1] * 8, top + this.doors[k][2] * 8, this.doors[k][4] * 8, 8);
                  graphics.setColor(16777215);
                  graphics.drawRect(left + this.doors[k][1] * 8, top + this.doors[k][2] * 8, this.doors[k][4] * 8, 8);
               }
            }
            graphics.setColor(16777215);
            graphics.drawRoundRect(left, top, this.mapLayerA.mapPixelWidth >> 1, this.mapLayerA.mapPixelHeight >> 1, 10, 10);
            for (int k = 0; k < this.npcCount; k++) {
               if (!this.npcs[k].dead) {
                  boolean highlight = false;
                  // NPCs of kind 1 are drawn red and never flash. Others flash if an open quest
                  // names them in `questTable[2]`, or, on map 3, if they are `targetNpcId`.
                  if (this.npcs[k].kind != 1) {
                     if (this.questState != null) {
                        for (int quest = 0; quest < this.questState[0].length; quest++) {
                           if (this.questState[1][quest] == 0 && this.questTable[2][this.questState[0][quest]] == this.npcs[k].id) {
                              highlight = true;
                           }
                        }
                     }
                     if (this.currentMap == 3 && this.npcs[k].id == this.targetNpcId) {
                        highlight = true;
                     }
                  }
                  // Flashing dots show on 2 of every 4 frames.
                  if (highlight && this.animTick % 4 < 2) {
                     graphics.setColor(16711680);
                     graphics.fillRect(left + (this.npcs[k].x >> 1) - 2, top + (this.npcs[k].y >> 1) - 2, 5, 5);
                  }
                  graphics.setColor(255);
                  if (this.npcs[k].kind == 1) {
                     graphics.setColor(16711680);
                  }
                  graphics.fillRect(left + (this.npcs[k].x >> 1) - 1, top + (this.npcs[k].y >> 1) - 1, 3, 3);
                  // Names are shown only for NPCs flagged nearPlayer.
                  if (this.npcs[k].nearPlayer) {
                     graphics.setColor(16777215);
                     graphics.drawString(this.npcs[k].name, left + (this.npcs[k].x >> 1), top + (this.npcs[k].y >> 1) - 15, 17);
                  }
               }
            }
            graphics.setColor(65280);
            // The player is a green dot, with a larger square that blinks while its animation
            // number is below 4.
            graphics.fillRect(left + (this.player.x >> 1) - 1, top + (this.player.y >> 1) - 1, 3, 3);
            if (this.animTick % 6 < 4 && this.player.animation < 4) {
               graphics.fillRect(left + (this.player.x >> 1) - 3, top + (this.player.y >> 1) - 3, 5, 5);
            }
         } else {
            // Ground layer first, then the actors in y order, then the overlay layer, so overlay
            // tiles cover actors behind them.
            this.mapLayerA.draw(graphics);
            for (int k = 0; k < this.visibleNpcCount; k++) {
               this.npcs[this.visibleNpcOrder[1][k]].paint(graphics);
            }
            this.mapLayerB.draw(graphics);
         }
         // The bar is skipped in full-screen mode and on the status screen, whose drawMenu call
         // draws it itself.
         if (!this.fullScreenOption && this.screenState != this.stateStatus) {
            this.drawMenuBar(graphics);
         }
         if (this.gameOver) {
            this.drawMessage(graphics, new String[]{"\u5929\u5992\u82f1\u624d\u554a\uff01"});
         }
      }
   }

   /**
    * Draws the bottom menu bar with its soft-key labels and scrolling area name, the life and
    * inner power bars, and the screen border. In full-screen mode it draws only while the status
    * panel is open or closing.
    */
   void drawMenuBar(Graphics graphics) {
      if (!this.fullScreenOption || this.statusOpen || this.statusClosing) {
         if (this.screenState != this.stateDialog) {
            if (!this.statusOpen && !this.statusClosing) {
               graphics.drawImage(this.alphaImage, 18, 190, 0);
            }
            this.drawFrame(graphics, 18, 208 - this.panelY, 140, this.panelY, false);
            if (!this.bigMapOpen || this.bigMapOpen && (this.statusOpen || this.statusClosing)) {
               graphics.drawImage(this.menuImage, 0, 172, 0);
               graphics.drawImage(this.menuImage, 136, 172, 0);
               graphics.setColor(0);
               graphics.drawString("\u83dc\u5355", 21, 175, 17);
            }
            if (!this.statusOpen && !this.statusClosing) {
               if (!this.bigMapOpen) {
                  graphics.drawString("\u9009\u9879", 156, 175, 17);
               }
               graphics.setColor(13158);
               // the area name scrolls back and forth inside the bar
               this.menuTextX += this.menuTextDir;
               if (this.menuTextDir == 3) {
                  // The bounds are x 32 and 144 minus the name's width, so a name of any length
                  // turns before it leaves the bar.
                  if (this.menuTextX > 144 - this.menuFont.stringWidth(this.areaNames[this.currentMap - 1])) {
                     this.menuTextX = 144 - this.menuFont.stringWidth(this.areaNames[this.currentMap - 1]);
                     this.menuTextDir = -3;
                  }
               } else if (this.menuTextDir == -3 && this.menuTextX < 32) {
                  this.menuTextX = 32;
                  this.menuTextDir = 3;
               }
               graphics.setColor(16777215);
               graphics.drawString(this.areaNames[this.currentMap - 1], this.menuTextX, this.screenHeight - 15, 20);
            }
         }
         graphics.setColor(16711680);
         // The bars scale against a maximum of level * 10 life and level * 15 inner power: at
         // level 5, 25 of 50 life fills 16 of the 32 pixels.
         graphics.fillRect(12, 13, 32 * this.player.life / (this.player.level * 10), 5);
         graphics.setColor(255);
         graphics.fillRect(132, 13, 31 * this.player.mp / (this.player.level * 15), 5);
         graphics.drawImage(this.hpImage, 7, 11, 0);
         graphics.drawImage(this.hpImage, 126, 11, 0);
         this.drawBorder(graphics, 0, 0, this.screenWidth, this.screenHeight);
      }
   }

   /**
    * Three nested rounded rectangles in colours from dark to light; when filled is true, the
    * inside is painted yellow.
    */
   void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean filled) {
      if (filled) {
         graphics.setColor(16776960);
         graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 4, 4);
      }
      graphics.setColor(7929856);
      graphics.drawRoundRect(x, y, width, height, 4, 4);
      graphics.setColor(10243584);
      graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 4, 4);
      graphics.setColor(16682504);
      graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 4, 4);
   }

   /**
    * Draws a battle: the fixed battle layers, both fighters, a red notice for a failed flee or too
    * little inner power, the skill or item list when open, the cursor arrows around the chosen
    * command, the four command icons, and the end message.
    */
   public void drawBattle(Graphics graphics) {
      this.battleLayerA.draw(graphics);
      this.battleLayerB.draw(graphics);
      this.player.opponent.paint(graphics);
      this.player.paint(graphics);
      if (this.fleeFailed || this.strengthLow) {
         graphics.setColor(16711680);
         graphics.fillRect(118, 170, 54, 18);
         graphics.setColor(16777215);
         graphics.drawRect(118, 170, 54, 18);
         if (this.fleeFailed) {
            graphics.drawString("\u9003\u8dd1\u5931\u8d25", 145, 173, 17);
         } else if (this.strengthLow) {
            graphics.drawString("\u5185\u529b\u4e0d\u8db3", 145, 173, 17);
         }
      }
      int leftShift = 0;
      int rightShift = 0;
      int bounce = 0;
      if (this.canAct) {
         // The arrows bounce 2 pixels every other frame, but only while the player can act.
         bounce = this.animTick % 2 * 2;
      }
      if (this.bagPanelOpen) {
         int listLength = -1;
         if (this.battleCommand == 1) {
            rightShift = 51;
            leftShift = 26;
            // Up to three list boxes, or one box when the list is empty.
            for (int k = 0; k < 3 && this.battleSkills != null && k < this.battleSkills.length
                  || k < 1 && (this.battleSkills == null || this.battleSkills.length <= 0); k++) {
               graphics.setColor(16711680);
               graphics.fillRect(106, 146 + k * 18, 68, 18);
               graphics.setColor(16777215);
               graphics.drawRect(106, 146 + k * 18, 68, 18);
            }
            graphics.setColor(16777215);
            if (this.battleSkills != null && this.battleSkills.length > 0) {
               // k runs over the three visible entries, and k + bagScroll is the screen row,
               // because bagScroll counts scrolled rows as a negative number.
               for (int k = -this.bagScroll; k < -this.bagScroll + 3; k++) {
                  if (this.battleSkills != null && k < this.battleSkills.length) {
                     graphics.drawString(this.battleSkills[k], 145, 148 + k * 18 + this.bagScroll * 18, 17);
                  }
               }
               listLength = this.battleSkills.length;
            } else {
               graphics.drawString("\u65e0\u7edd\u62db", 145, 148 + this.bagScroll * 18, 17);
            }
         } else if (this.battleCommand == 3) {
            rightShift = -25;
            leftShift = -51;
            for (int k = 0; k < 3 && this.bagItems != null && k < this.bagItems.length || k < 1 && this.bagItems == null; k++) {
               graphics.setColor(4194408);
               graphics.fillRect(2, 146 + k * 18, 68, 18);
               graphics.setColor(546799);
               graphics.drawRect(2, 146 + k * 18, 68, 18);
            }
            graphics.setColor(16777215);
            if (this.bagItems != null) {
               for (int k = -this.bagScroll; k < -this.bagScroll + 3; k++) {
                  if (k < this.bagItems.length) {
                     graphics.drawString(this.itemNames[this.bagItems[k]], 32, 148 + k * 18 + this.bagScroll * 18, 17);
                  }
               }
               listLength = this.bagItems.length;
            } else {
               graphics.drawString("\u65e0\u9053\u5177", 32, 148 + this.bagScroll * 18, 17);
            }
         }
         // The scroll arrows sit right of centre for the skill list and left of centre for the
         // item list.
         int side = rightShift > 0 ? 1 : -1;
         if (this.bagScroll < 0) {
            this.drawSprite(graphics, this.directImage, (this.screenWidth >> 1) + side * 57, 140, 20, 0, 8, 8);
         }
         // The down arrow shows while entries remain below the three visible rows.
         if (listLength != -1 && 3 - this.bagScroll < listLength) {
            this.drawSprite(graphics, this.directImage, (this.screenWidth >> 1) + side * 57, 199, 12, 0, 8, 8);
         }
      } else {
         // With no list open, the arrows above and below the chosen command show that up and down
         // lead to other commands.
         this.drawSprite(graphics, this.directImage, this.battleButtons[0][this.battleCommand] - 3 + 9,
               this.battleButtons[1][this.battleCommand] - 13 - 4 - bounce + 9, 12, 0, 8, 8);
         this.drawSprite(graphics, this.directImage, this.battleButtons[0][this.battleCommand] - 3 + 9,
               this.battleButtons[1][this.battleCommand] + 13 - 4 + bounce + 9, 20, 0, 8, 8);
      }
      // The side arrows point at the chosen command or, with a list open, at the chosen list row;
      // the shifts move them out to the list.
      this.drawSprite(graphics, this.directImage, this.battleButtons[0][this.battleCommand] - 9 - 7 + 9 - bounce + leftShift,
            this.battleButtons[1][this.battleCommand] - 4 + 9 + (this.bagCursor + this.bagScroll) * 18, 0, 0, 6, 8);
      this.drawSprite(graphics, this.directImage, this.battleButtons[0][this.battleCommand] + 9 + 9 + bounce + rightShift,
            this.battleButtons[1][this.battleCommand] - 4 + 9 + (this.bagCursor + this.bagScroll) * 18, 6, 0, 6, 8);
      // The command icons are 18-pixel columns of fightFontImage, in command order.
      this.drawSprite(graphics, this.fightFontImage, this.battleButtons[0][0], this.battleButtons[1][0], 0, 0, 18, 18);
      this.drawSprite(graphics, this.fightFontImage, this.battleButtons[0][1], this.battleButtons[1][1], 18, 0, 18, 18);
      this.drawSprite(graphics, this.fightFontImage, this.battleButtons[0][2], this.battleButtons[1][2], 36, 0, 18, 18);
      this.drawSprite(graphics, this.fightFontImage, this.battleButtons[0][3], this.battleButtons[1][3], 54, 0, 18, 18);
      // A message longer than one character opens the message box, wrapped at 11 characters.
      if (this.currentMessage.length() > 1) {
         this.drawMessage(graphics, this.wrapText(this.currentMessage, 11));
      }
   }

   /**
    * Draws a message box that opens over several frames. Below step 70 a line widens from the
    * centre; above 70 a black box grows to 60 pixels high with the lines centred in it. Each call
    * adds 15 to curtainStep, up to 100: steps 15, 30, 45 and 60 draw the line, then 75, 90 and 100
    * give box heights of 10, 40 and 60.
    */
   void drawMessage(Graphics graphics, String[] lines) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(15060033);
      if (this.curtainStep < 70) {
         graphics.fillRect((this.screenWidth >> 1) - this.curtainStep, (this.screenHeight >> 1) - 1, this.curtainStep * 2, 2);
      } else {
         graphics.setColor(0);
         graphics.fillRect(18, (this.screenHeight >> 1) - this.curtainStep + 70, 140, (this.curtainStep - 70) * 2);
         graphics.setColor(15060033);
         graphics.drawRect(18, (this.screenHeight >> 1) - this.curtainStep + 70, 140, (this.curtainStep - 70) * 2);
         graphics.setClip(18, (this.screenHeight >> 1) - this.curtainStep + 70, 140, (this.curtainStep - 70) * 2);
         graphics.setColor(16777215);
         // Centres the block of 15-pixel lines in the 60-pixel band, so two lines start at y 89.
         int top = (this.screenHeight >> 1) - 30 + (60 - lines.length * 15 >> 1);
         for (int k = 0; k < lines.length; k++) {
            graphics.drawString(lines[k], this.screenWidth >> 1, top + k * 15, 17);
         }
      }
      this.curtainStep = this.curtainStep + 15 > 100 ? 100 : this.curtainStep + 15;
   }

   /**
    * Draws the sliding status or shop panel over the map, then the menu bar, the bag cursor and
    * the close label. It then moves panelY 30 pixels per frame: 18, 48, ... 168, 188 while
    * opening, and back down while closing, returning to the map at 18.
    */
   public void drawMenu(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // Four translucent tiles 50 pixels apart form the panel backdrop.
      for (int k = 0; k < 4; k++) {
         graphics.drawImage(this.alphaImage, 18, 208 - this.panelY + k * 50, 0);
      }
      if (this.screenState == this.stateStatus) {
         this.drawPartyPanel(graphics, 208 - this.panelY);
      } else {
         this.drawShop(graphics, 208 - this.panelY);
      }
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.drawMenuBar(graphics);
      if (this.screenState == this.stateStatus && this.panelIndex == 1 && !this.itemMenuOpen) {
         this.drawSprite(graphics, this.directImage, 16 + this.animTick % 2, 208 - this.panelY + 86 + (this.bagCursor + this.bagScroll) * 16, 0, 0, 6, 8);
         this.drawSprite(graphics, this.directImage, 75 - this.animTick % 2, 208 - this.panelY + 86 + (this.bagCursor + this.bagScroll) * 16, 6, 0, 6, 8);
      }
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.drawString("\u5173\u95ed", 156, 175, 17);
      // Closing finishes on the frame after panelY reached 18, switching back to the map state.
      if (this.statusClosing) {
         if (this.panelY == 18) {
            this.screenState = this.stateMap;
            this.statusClosing = false;
         }
         this.panelY = this.panelY - 30 < 18 ? 18 : this.panelY - 30;
      } else {
         this.panelY = this.panelY + 30 > 188 ? 188 : this.panelY + 30;
      }
   }

   /**
    * Draws the status panel with its top at y: life, inner power, level and a turning character
    * preview, then the page for panelIndex (attributes, bag or hints), and finally the three page
    * titles with the current one in the middle.
    */
   void drawPartyPanel(Graphics graphics, int y) {
      graphics.setColor(16711680);
      graphics.drawString("\u751f\u547d\u503c", 22, y + 5, 20);
      graphics.drawString(this.player.life + "/" + this.player.level * 10, 22, y + 20, 20);
      graphics.setColor(255);
      graphics.drawString("\u5185\u529b\u503c", this.screenWidth - 20, y + 5, 24);
      graphics.drawString(this.player.mp + "/" + this.player.level * 15, this.screenWidth - 20, y + 20, 24);
      graphics.setColor(16777215);
      graphics.drawString("\u7b49\u7ea7", this.screenWidth >> 1, y + 5, 17);
      graphics.drawString("" + this.player.level, this.screenWidth >> 1, y + 20, 17);
      this.drawFrame(graphics, (this.screenWidth >> 1) - 17, y + 35, 34, 40, false);
      this.drawSprite(graphics, this.charImages[this.player.spriteSheets[0]],
            (this.screenWidth >> 1) - this.player.spriteXOffsets[this.rotateOrder[this.previewFrame]], y + 40,
            this.player.spriteOrigins[this.rotateOrder[this.previewFrame]], 0,
            this.player.spriteSizes[this.rotateOrder[this.previewFrame]], this.player.spriteBaseY);
      // The preview steps through rotateOrder one entry per frame and wraps to the start.
      this.previewFrame = this.previewFrame + 1 > this.rotateOrder.length - 1 ? 0 : this.previewFrame + 1;
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(16777215);
      if (this.panelIndex == 0) {
         String attack = "\u653b\u51fb\u529b\uff1a" + this.player.attack;
         // Weapon and armor bonuses are shown as an added number after the base value.
         if (this.weaponId != -1) {
            attack = attack + "+" + this.itemStats[this.weaponId][3];
         }
         graphics.drawString(attack, this.screenWidth >> 1, y + 105, 17);
         String defense = "\u9632\u5fa1\u529b\uff1a" + this.player.defense;
         if (this.armorId != -1) {
            defense = defense + "+" + this.itemStats[this.armorId][4];
         }
         graphics.drawString(defense, this.screenWidth >> 1, y + 120, 17);
         String weaponLabel = "\u5175\u5668\uff1a";
         String weapon;
         if (this.weaponId == -1) {
            weapon = weaponLabel + "\u65e0";
         } else {
            weapon = weaponLabel + this.itemNames[this.weaponId];
         }
         graphics.drawString(weapon, this.screenWidth >> 1, y + 135, 17);
         String armorLabel = "\u62a4\u7532\uff1a";
         String armor;
         if (this.armorId == -1) {
            armor = armorLabel + "\u65e0";
         } else {
            armor = armorLabel + this.itemNames[this.armorId];
         }
         graphics.drawString(armor, this.screenWidth >> 1, y + 150, 17);
         graphics.setColor(16776960);
         graphics.drawImage(this.hpImage, this.screenWidth >> 1, y + 95, 17);
         int level = this.player.level;
         // The experience needed for the next level is level^2 * 100 + level^4 - 1, so level 3
         // shows 980.
         graphics.drawString("\u7ecf\u9a8c\u503c\uff1a" + this.player.experience + "/" + (level * level * 100 + level * level * level * level - 1), this.screenWidth >> 1, y + 77, 17);
      } else if (this.panelIndex == 1) {
         graphics.setColor(255);
         // Highlight box on the cursor row; the rows are 16 pixels high.
         graphics.fillRect(24, y + 82 + (this.bagCursor + this.bagScroll) * 16, 48, 16);
         // Up to four item boxes, or one box when the bag is empty.
         for (int k = 0; k < 4 && this.bagItems != null && k < this.bagItems.length || k < 1 && this.bagItems == null; k++) {
            graphics.setColor(16777215);
            graphics.drawRect(24, y + 82 + k * 16, 48, 16);
         }
         graphics.setColor(16777215);
         if (this.bagItems != null) {
            for (int k = -this.bagScroll; k < -this.bagScroll + 4; k++) {
               if (k < this.bagItems.length) {
                  graphics.drawString(this.itemNames[this.bagItems[k]], 48, y + 84 + k * 16 + this.bagScroll * 16, 17);
               }
            }
            // The info of the item under the cursor fills the right side.
            for (int k = 0; k < this.itemInfo[this.bagItems[this.bagCursor]].length; k++) {
               graphics.drawString(this.itemInfo[this.bagItems[this.bagCursor]][k], 82, y + 84 + k * 15, 20);
            }
            // The use and cancel pop-up opens next to the cursor row, and cursorOffset moves its
            // arrows down to the cancel row.
            if (this.itemMenuOpen) {
               int cursorOffset = 0;
               if (this.itemCancelSelected) {
                  cursorOffset = 16;
               }
               graphics.setColor(16711680);
               graphics.fillRect(72, y + 82 + (this.bagCursor + this.bagScroll) * 16, 48, 32);
               graphics.setColor(16777215);
               graphics.drawRect(72, y + 82 + (this.bagCursor + this.bagScroll) * 16, 48, 16);
               graphics.drawRect(72, y + 82 + (this.bagCursor + this.bagScroll) * 16 + 16, 48, 16);
               graphics.drawString("\u4f7f\u7528", 96, y + 84 + (this.bagCursor + this.bagScroll) * 16, 17);
               graphics.drawString("\u53d6\u6d88", 96, y + 84 + (this.bagCursor + this.bagScroll) * 16 + 16, 17);
               this.drawSprite(graphics, this.directImage, 73 + this.animTick % 2, y + 86 + (this.bagCursor + this.bagScroll) * 16 + cursorOffset, 0, 0, 6, 8);
               this.drawSprite(graphics, this.directImage, 114 - this.animTick % 2, y + 86 + (this.bagCursor + this.bagScroll) * 16 + cursorOffset, 6, 0, 6, 8);
            }
            if (this.bagScroll < 0) {
               this.drawSprite(graphics, this.directImage, 44, y + 74, 20, 0, 8, 8);
            }
            // The down arrow shows while items remain below the four visible rows.
            if (4 - this.bagScroll < this.bagItems.length) {
               this.drawSprite(graphics, this.directImage, 44, y + 145, 12, 0, 8, 8);
            }
         } else {
            graphics.drawString("\u65e0\u9053\u5177", 48, y + 84 + this.bagScroll * 16, 17);
         }
      } else {
         // Hints page: the fixed hint lines, then the hint of the first open quest only, each
         // group marked by a blinking red dot.
         for (int k = 0; k < this.hintLines.length; k++) {
            graphics.drawString(this.hintLines[k], 34, y + 80 + k * 15, 20);
         }
         if (this.questState != null) {
            for (int k = 0; k < this.questState[0].length; k++) {
               if (this.questState[1][k] == 0) {
                  String[] lines = this.wrapText(this.storyTexts[this.questTable[6][this.questState[0][k]]], 10);
                  for (int line = 0; line < lines.length; line++) {
                     graphics.drawString(lines[line], 34, y + 125 + line * 15, 20);
                  }
                  graphics.setColor(16711680);
                  graphics.fillRect(26, y + 86 + 45, 3, 3);
                  if (this.animTick % 6 < 4) {
                     graphics.fillRect(24, y + 85 + 45, 5, 5);
                  }
                  break;
               }
            }
         }
         graphics.setColor(16711680);
         graphics.fillRect(26, y + 86, 3, 3);
         graphics.fillRect(26, y + 86 + 15, 3, 3);
         if (this.animTick % 6 < 4) {
            graphics.fillRect(24, y + 85, 5, 5);
            graphics.fillRect(24, y + 85 + 15, 5, 5);
         }
      }
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.drawFrame(graphics, 64, 190, 47, 18, true);
      graphics.setColor(16711680);
      // The titles rotate so the current page sits in the middle with its neighbours on either
      // side.
      graphics.drawString(this.panelTitles[(this.panelIndex + 2) % 3], 40, 193, 17);
      graphics.drawString(this.panelTitles[this.panelIndex % 3], 87, 193, 17);
      graphics.drawString(this.panelTitles[(this.panelIndex + 1) % 3], 134, 193, 17);
   }

   /**
    * Draws the shop panel with its top at y. It shows the coins, the shopItems list with the
    * chosen item outlined, and the buy, sell and cancel buttons with the trader's image beside the
    * chosen action. Below come the scroll arrows, the chosen item's info and how many copies of it
    * the bag holds.
    */
   void drawShop(Graphics graphics, int y) {
      this.drawFrame(graphics, 82, y + 30, 72, 70, false);
      graphics.setColor(16777215);
      graphics.drawString("\u60a8\u6709\u73b0\u91d1\uff1a" + this.coins + "\u5200\u5e01", this.screenWidth >> 1, y + 10, 17);
      // Draws four rows starting at -shopScroll, and k + shopScroll is the screen row, so
      // shopItems needs at least four entries past the scroll.
      for (int k = -this.shopScroll; k < -this.shopScroll + 4; k++) {
         if (k == this.shopSelected) {
            this.drawOutlinedText(this.itemNames[this.shopItems[k]], 16199599, 16777215, graphics, 118, y + 36 + k * 15 + this.shopScroll * 15, 17);
         } else {
            graphics.drawString(this.itemNames[this.shopItems[k]], 118, y + 36 + k * 15 + this.shopScroll * 15, 17);
         }
         graphics.setColor(16777215);
      }
      graphics.drawImage(this.charImages[this.player.target.spriteSheets[0]], 22, y + 26 + this.shopAction * 20, 20);
      graphics.setColor(16711680);
      graphics.fillRect(44, y + 38, 32, 15);
      graphics.fillRect(44, y + 38 + 15 + 5, 32, 15);
      graphics.fillRect(44, y + 38 + 30 + 10, 32, 15);
      graphics.setColor(16777215);
      graphics.drawRect(44, y + 38, 32, 15);
      graphics.drawRect(44, y + 38 + 15 + 5, 32, 15);
      graphics.drawRect(44, y + 38 + 30 + 10, 32, 15);
      graphics.drawString("\u8d2d\u5165", 60, y + 40, 17);
      graphics.drawString("\u552e\u51fa", 60, y + 40 + 15 + 5, 17);
      graphics.drawString("\u53d6\u6d88", 60, y + 40 + 30 + 10, 17);
      int bounce = this.animTick % 2;
      // While the action menu is open, the list arrows stop bouncing and a cursor marks the chosen
      // action.
      if (this.shopMenuOpen) {
         this.drawSprite(graphics, this.directImage, 36 + this.animTick % 2 * 2, y + 42 + this.shopAction * 20, 0, 0, 6, 8);
         bounce = 0;
      }
      // The arrows sit on either side of the chosen name, placed by half its width in pixels.
      this.drawSprite(graphics, this.directImage, 118 - (this.menuFont.stringWidth(this.itemNames[this.shopItems[this.shopSelected]]) >> 1) - 10 - bounce,
            y + 36 + (this.shopSelected + this.shopScroll) * 15, 0, 0, 6, 8);
      this.drawSprite(graphics, this.directImage, 118 + (this.menuFont.stringWidth(this.itemNames[this.shopItems[this.shopSelected]]) >> 1) + 4 + bounce,
            y + 36 + (this.shopSelected + this.shopScroll) * 15, 6, 0, 6, 8);
      if (this.shopScroll < 0) {
         this.drawSprite(graphics, this.directImage, 114, y + 24, 20, 0, 8, 8);
      }
      // The down arrow compares against length - 1, which matches the cursor limit of length - 2
      // in handleShopKey.
      if (4 - this.shopScroll < this.shopItems.length - 1) {
         this.drawSprite(graphics, this.directImage, 114, y + 101, 12, 0, 8, 8);
      }
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      for (int k = 0; k < this.itemInfo[this.shopItems[this.shopSelected]].length; k++) {
         graphics.drawString(this.itemInfo[this.shopItems[this.shopSelected]][k], this.screenWidth >> 1, y + 124 + k * 14, 17);
      }
      // Counts how many copies of the chosen item the bag holds.
      if (this.bagItems != null) {
         int owned = 0;
         for (int k = 0; k < this.bagItems.length; k++) {
            if (this.bagItems[k] == this.shopItems[this.shopSelected]) {
               owned++;
            }
         }
         graphics.drawString("\u5df2\u6709" + this.itemNames[this.shopItems[this.shopSelected]] + ":" + owned, this.screenWidth >> 1, y + 110, 17);
      } else {
         graphics.drawString("\u80cc\u5305\u91cc\u73b0\u5728\u5565\u4e5f\u6ca1\u6709\uff01", this.screenWidth >> 1, y + 110, 17);
      }
   }

   /**
    * Draws the dialog box: two lines of the current speech starting at dialogLineOffset, a border,
    * a row of clouds, the mirror frame, and the speaker's portrait inside it.
    */
   public void drawMirror(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(11193599);
      graphics.fillRect(0, 158, this.screenWidth, 50);
      graphics.setColor(0);
      for (int k = 0; k < 2; k++) {
         if (k + this.dialogLineOffset < this.textLines[this.dialogPage].length) {
            graphics.drawString(this.textLines[this.dialogPage][k + this.dialogLineOffset], 15, 170 + 15 * k, 0);
         }
      }
      this.drawBorder(graphics, 0, this.screenHeight - 53, this.screenWidth, 53);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      for (int k = 0; k < 5; k++) {
         graphics.drawImage(this.cloudImage, k * 33, 138, 0);
      }
      graphics.drawImage(this.mirrorImage, 58, 111, 0);
      int speaker = this.textOwners[this.dialogPage];
      // The last entry of the speaker's `spriteSheets` row picks the portrait. Rows 2 and 3 of
      // `spriteOffsets` give its x and y offset inside the mirror.
      graphics.drawImage(this.charImages[this.spriteSheets[speaker][this.spriteSheets[speaker].length - 1]],
            58 + this.spriteOffsets[2][speaker], 111 + this.spriteOffsets[3][speaker], 0);
   }

   /**
    * Three nested rectangles plus corner pieces from sideImage; the top corners are drawn only
    * when the border spans the full screen height.
    */
   void drawBorder(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(16746496);
      graphics.drawRect(x, y, width - 1, height - 1);
      graphics.setColor(10048768);
      graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
      graphics.setColor(7798784);
      graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
      if (height == this.screenHeight) {
         this.drawSprite(graphics, this.sideImage, x, y, 0, 0, 18, 18);
         this.drawSprite(graphics, this.sideImage, width - 18, y, 17, 0, 18, 18);
      }
      this.drawSprite(graphics, this.sideImage, width - 18, y + height - 18, 17, 17, 18, 18);
      this.drawSprite(graphics, this.sideImage, x, y + height - 18, 0, 17, 18, 18);
   }

   /**
    * Fills the screen with one colour and writes a fixed label.
    */
   public void drawBuy(Graphics graphics) {
      graphics.setColor(255);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(10357518);
      graphics.drawString("Buy", 20, 20, 20);
   }

   /**
    * Frame loop. Each pass handles the pending key. Unless paused, it then picks the music,
    * advances the tick and the current state's update, moves the intro curtains and sets
    * transitionBusy. It then handles a key release, repaints at once and sleeps for the rest of
    * frameDelayMillis. When state 12 stops the loop, it closes the music and quits the MIDlet.
    */
   public void run() {
      while (this.running) {
         long start = System.currentTimeMillis();
         // Called every frame while a key is down; keyHandled limits the effect to once per press.
         if (this.keyPending) {
            this.handleKey(this.pendingKey);
         }
         // While paused, the music player is closed every frame and no state advances.
         if (this.paused) {
            this.stopMusic();
         } else {
            this.updateMusic();
            this.animTick++;
            if (this.screenState >= this.stateLoading && this.screenState != this.statePauseMenu) {
               if (this.screenState == this.stateLoading) {
                  this.updateLoading();
                  System.gc();
               } else if (this.screenState == this.stateMap) {
                  if (!this.transitionBusy) {
                     this.updateGame();
                  }
               } else if (this.screenState == this.stateBattle) {
                  this.updateBattle();
               } else if (this.screenState == this.stateExit) {
                  this.running = false;
               }
            } else {
               // In the options state, the volume that drawVolumeMenu changes is passed to the
               // player here.
               if (this.screenState == this.stateOptions) {
                  if (this.volumeControl != null) {
                     this.volumeControl.setLevel(this.volume);
                  }
               } else if (this.screenState == this.stateHelp || this.screenState == this.stateAbout) {
                  // The text moves up 3 pixels per frame plus scrollDelta, and jumps back to 155
                  // once it would pass above -(lines * 15 - 90); with 20 lines that limit is -210.
                  this.menuScroll = this.menuScroll - 3 + this.scrollDelta < -(this.scrollLines.length * 15 - 90) ? 155 : this.menuScroll - 3 + this.scrollDelta;
                  if (this.menuScroll > 155) {
                     this.menuScroll = 155;
                  }
               }
               // Every state of the title family keeps the intro and menu animation running.
               this.updateIntro();
            }
            // The curtains close 15 pixels per frame up to 88 and then reopen. When they are fully
            // closed after a new game was chosen, the state becomes loading for map 1; when they
            // have reopened, startWorker begins the load.
            if (this.introWipe != 0) {
               int step = 15;
               if (!this.wipeClosing) {
                  if (this.introWipe == this.screenWidth >> 1) {
                     if (this.menuReady) {
                        this.storyMode = true;
                        this.levelLoading = true;
                        this.screenState = this.stateLoading;
                        this.currentMap = 1;
                     }
                     this.wipeClosing = true;
                  }
                  this.introWipe = this.introWipe + step > this.screenWidth >> 1 ? this.screenWidth >> 1 : this.introWipe + step;
               } else {
                  this.introWipe = this.introWipe - step < 0 ? 0 : this.introWipe - step;
                  if (this.introWipe == 0 && this.menuReady) {
                     this.startWorker();
                  }
               }
            }
            // Any active curtain, zoom or fade blocks map updates and keys.
            if (!this.wipeActive && this.introWipe == 0 && this.wipeStep == 0) {
               this.transitionBusy = false;
            } else {
               this.transitionBusy = true;
            }
         }
         // The release is handled after the key, so a press and a release within one frame still
         // act once.
         if (this.keyReleasePending) {
            this.handleKeyRelease();
            this.keyPending = false;
            this.keyReleasePending = false;
         }
         this.repaint();
         this.serviceRepaints();
         this.frameTimeMillis = System.currentTimeMillis() - start;
         // Frame time counts from the start of the loop, and a slow frame sleeps 0.
         long sleep = this.frameDelayMillis - (System.currentTimeMillis() - start);
         if (sleep < 0L) {
            sleep = 0L;
         }
         try {
            Thread.sleep(sleep);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
      this.stopMusic();
      this.midlet.quit();
   }

   /**
    * Plays the title sequence in phases, one step per frame. Phases 1 to 3 each slide a picture to
    * the centre, load the next images one per frame while it rests for at least
    * fadeDurationMillis, and then slide it off to the left while the next picture comes in. Phase
    * 4 runs the curtains, closes the doors, drops the logo and counts introTicks. Once a key sets
    * menuShown, the doors open, the logo moves to x 24, and the six panels slide in one after
    * another.
    */
   public void updateIntro() {
      int step = 50;
      int doorStep = 30;
      int panelStep = 40;
      if (!this.menuShown) {
         if (this.introPhase1) {
            if (this.titleX == this.screenWidth >> 1) {
               // Loading one image per frame keeps each frame's work short.
               if (this.secondImage1 == null) {
                  this.secondImage1 = this.loadImage("second_1");
               } else if (this.secondImage2 == null) {
                  this.secondImage2 = this.loadImage("second_2");
               }
               if (System.currentTimeMillis() - this.lastTimeMillis > this.fadeDurationMillis && this.secondImage2 != null) {
                  this.lastTimeMillis = System.currentTimeMillis();
                  this.introPhase1 = false;
                  this.introPhase2 = true;
               }
            }
            this.titleX = this.titleX - step < this.screenWidth >> 1 ? this.screenWidth >> 1 : this.titleX - step;
         } else if (this.introPhase2) {
            this.titleX = this.titleX - step < -58 ? -58 : this.titleX - step;
            if (this.secondX == this.screenWidth >> 1) {
               if (this.thirdImage == null) {
                  this.thirdImage = this.loadImage("third");
               }
               if (System.currentTimeMillis() - this.lastTimeMillis > this.fadeDurationMillis && this.thirdImage != null) {
                  this.lastTimeMillis = System.currentTimeMillis();
                  this.introPhase2 = false;
                  this.introPhase3 = true;
               }
            }
            if (this.titleX == -58) {
               this.secondX = this.secondX - step < this.screenWidth >> 1 ? this.screenWidth >> 1 : this.secondX - step;
            }
         } else if (this.introPhase3) {
            this.secondX = this.secondX - step < -47 ? -47 : this.secondX - step;
            if (this.thirdX == this.screenWidth >> 1) {
               if (this.fourthImage1 == null) {
                  this.fourthImage1 = this.loadImage("fourth1");
               } else if (this.fourthImage2 == null) {
                  this.fourthImage2 = this.loadImage("fourth2");
               } else if (this.fourthImage3 == null) {
                  this.fourthImage3 = this.loadImage("fourth3");
               } else if (this.fourthImage4 == null) {
                  this.fourthImage4 = this.loadImage("fourth4");
               } else if (this.fourthImage5 == null) {
                  this.fourthImage5 = this.loadImage("fourth5");
               } else if (this.fourthImage6 == null) {
                  this.fourthImage6 = this.loadImage("fourth6");
               } else if (this.fourthImage7 == null) {
                  this.fourthImage7 = this.loadImage("fourth7");
               } else if (!this.imagesLoaded) {
                  this.loadMenuAssets();
               }
               if (System.currentTimeMillis() - this.lastTimeMillis > this.fadeDurationMillis && this.imagesLoaded) {
                  this.lastTimeMillis = System.currentTimeMillis();
                  this.introPhase3 = false;
                  this.introPhase4 = true;
               }
            }
            if (this.secondX == -47) {
               this.thirdX = this.thirdX - step < this.screenWidth >> 1 ? this.screenWidth >> 1 : this.thirdX - step;
            }
         } else if (this.introPhase4) {
            // The third picture leaves to x -150, which also starts the curtains.
            if (this.thirdX != -150) {
               this.thirdX -= step;
               if (this.thirdX < -150) {
                  this.thirdX = -150;
                  this.setTransition(0, this.screenState);
               }
            } else {
               // The left door closes first, then the right one, then the logo drops 45 pixels per
               // frame: 45, 90, 135, 159.
               if (this.logoY != 159) {
                  if (this.rightDoorX == this.screenWidth >> 1) {
                     this.logoY = this.logoY + doorStep + 15 > 159 ? 159 : this.logoY + doorStep + 15;
                  }
                  if (this.leftDoorX == this.screenWidth >> 1) {
                     this.rightDoorX = this.rightDoorX - doorStep < this.screenWidth >> 1 ? this.screenWidth >> 1 : this.rightDoorX - doorStep;
                  }
                  if (this.introWipe == 0) {
                     this.leftDoorX = this.leftDoorX + doorStep > this.screenWidth >> 1 ? this.screenWidth >> 1 : this.leftDoorX + doorStep;
                  }
               } else {
                  // Once the logo has landed, the doors rest 15 pixels on either side of the
                  // centre and introTicks counts frames.
                  this.introTicks++;
                  this.leftDoorX = (this.screenWidth >> 1) - 15;
                  this.rightDoorX = (this.screenWidth >> 1) + 15;
               }
               // The third picture is no longer drawn, so its image reference is dropped.
               this.thirdImage = null;
            }
         }
      } else if (this.logoX != 24) {
         // After the menu key, the doors open (left first, then right), then the logo slides to x
         // 24 in steps of 30: 58, 28, 24.
         if (this.rightDoorX == this.screenWidth) {
            this.logoX = this.logoX - doorStep < 24 ? 24 : this.logoX - doorStep;
         }
         if (this.leftDoorX == 0) {
            this.rightDoorX = this.rightDoorX + doorStep > this.screenWidth ? this.screenWidth : this.rightDoorX + doorStep;
         }
         this.leftDoorX = this.leftDoorX - doorStep < 0 ? 0 : this.leftDoorX - doorStep;
      } else {
         // The panels slide 40 pixels per frame, each starting once the one before is at rest:
         // panel 0 goes 176, 136, 96, 56, 55. The cursor follows the moving panel until menuReady,
         // then returns to 0.
         this.panelPositions[0][0] = this.panelPositions[0][0] - panelStep < this.panelPositions[1][0] ? this.panelPositions[1][0] : this.panelPositions[0][0] - panelStep;
         for (int k = 1; k < 6; k++) {
            if (this.panelPositions[0][k - 1] == this.panelPositions[1][k - 1]) {
               if (!this.menuReady) {
                  this.menuCursor = k;
               }
               this.panelPositions[0][k] = this.panelPositions[0][k] - panelStep < this.panelPositions[1][k] ? this.panelPositions[1][k] : this.panelPositions[0][k] - panelStep;
            }
         }
         if (this.panelPositions[0][5] == this.panelPositions[1][5] && !this.menuReady) {
            this.menuReady = true;
            this.menuCursor = 0;
         }
      }
   }

   /**
    * Fills the bar one step per frame once the curtains are open. When the load has finished and
    * the bar is full, it zooms into the map.
    */
   public void updateLoading() {
      if (this.introWipe == 0 && this.loadProgress != 40) {
         this.loadProgress++;
      }
      if (!this.levelLoading && this.loadProgress == 40 && !this.wipeActive) {
         this.setTransition(2, this.stateMap);
      }
   }

   /**
    * Advances the map state. In storyMode it types the intro text. Otherwise, with the map
    * visible, it runs the current script or updates the player, moves the camera and every live
    * NPC, sorts the actors again, and checks the door and event tiles under the player.
    */
   public void updateGame() {
      if (!this.storyMode) {
         if (!this.mapVisible) {
            return;
         }
         if (this.scriptRunning) {
            if (!this.returningHome) {
               // Script phase 1: pan the camera to the NPC that startEvent chose.
               if (!this.reachedTarget) {
                  if (this.walkTargetX == this.activeActor.x && this.walkTargetY == this.activeActor.y) {
                     this.reachedTarget = true;
                  } else {
                     // pan the camera towards the scripted actor
                     if (this.activeActor.x < this.walkTargetX) {
                        this.walkTargetX -= 4;
                     } else if (this.activeActor.x > this.walkTargetX) {
                        this.walkTargetX += 4;
                     }
                     if (this.activeActor.y < this.walkTargetY) {
                        this.walkTargetY -= 4;
                     } else if (this.activeActor.y > this.walkTargetY) {
                        this.walkTargetY += 4;
                     }
                     this.activeActor.centerOn(this.walkTargetX, this.walkTargetY);
                  }
               } else if (this.activeActor.x / 16 == this.eventTable[this.currentEvent][8 + this.triggerStep]
                     && this.activeActor.y / 16 == this.eventTable[this.currentEvent][9 + this.triggerStep]) {
                  // At the last pair only the next-event number follows it: -1 starts the pan back
                  // to the player, and any other number starts that event. Event 1 ends after (6,
                  // 6), since 9 + 2 + 2 equals its length of 13.
                  if (9 + this.triggerStep + 2 == this.eventTable[this.currentEvent].length) {
                     if (this.eventTable[this.currentEvent][this.eventTable[this.currentEvent].length - 1] == -1) {
                        this.returningHome = true;
                        this.activeActor.stopped = false;
                        this.activeActor.setAnimation(this.activeActor.heading);
                        this.walkTargetX = this.activeActor.x;
                        this.walkTargetY = this.activeActor.y;
                        // Camera control returns to the player, and the pan back starts from the
                        // NPC's position.
                        this.activeActor = this.player;
                        this.activeActor.offsetX = this.walkTargetX;
                        this.activeActor.offsetY = this.walkTargetY;
                        this.activeActor.stopped = true;
                     } else {
                        this.startEvent(this.eventTable[this.currentEvent][this.eventTable[this.currentEvent].length - 1]);
                     }
                  } else {
                     this.triggerStep += 2;
                  }
               } else {
                  this.activeActor.moveToward(this.eventTable[this.currentEvent][8 + this.triggerStep], this.eventTable[this.currentEvent][9 + this.triggerStep]);
                  this.activeActor.update();
                  this.activeActor.centerOn(this.activeActor.x, this.activeActor.y);
               }
            } else if (this.walkTargetX == this.activeActor.x && this.walkTargetY == this.activeActor.y) {
               this.returningHome = false;
               this.scriptRunning = false;
            } else {
               if (this.activeActor.x < this.walkTargetX) {
                  this.walkTargetX -= 4;
               } else if (this.activeActor.x > this.walkTargetX) {
                  this.walkTargetX += 4;
               }
               if (this.activeActor.y < this.walkTargetY) {
                  this.walkTargetY -= 4;
               } else if (this.activeActor.y > this.walkTargetY) {
                  this.walkTargetY += 4;
               }
               this.activeActor.centerOn(this.walkTargetX, this.walkTargetY);
            }
         } else {
            // Free play: the player moves and the camera follows it.
            this.activeActor.update();
            this.activeActor.centerOn(this.activeActor.x, this.activeActor.y);
         }
         this.mapLayerA.offsetX = this.mapLayerB.offsetX = this.activeActor.offsetX;
         this.mapLayerA.offsetY = this.mapLayerB.offsetY = this.activeActor.offsetY;
         // The camera's actor is marked stopped and was updated above, so this loop skips it and
         // updates every other live actor once.
         for (int k = 0; k < this.npcCount + 1; k++) {
            if (!this.npcs[k].dead && !this.npcs[k].stopped) {
               this.npcs[k].update();
            }
         }
         this.sortVisibleNpcs();
         for (int k = 0; k < this.doors.length; k++) {
            // A door works only while the player faces its direction, and the player then arrives
            // on the new map facing that same way.
            if (this.player.heading == this.doors[k][6] && this.currentMap == this.doors[k][0]) {
               boolean open = false;
               // The door is open if it needs no quest (-1) or if the listed quest is done. The
               // test sits inside the quest loop, so it needs questState to hold at least one
               // entry.
               for (int quest = 0; quest < this.questState[0].length; quest++) {
                  if (this.doors[k][9] == -1 || this.questState[0][quest] == this.doors[k][9] && this.questState[1][quest] == 1) {
                     open = true;
                     break;
                  }
               }
               if (open) {
                  int tileX = this.player.x / 16;
                  int tileY = this.player.y / 16;
                  // A vertical door (flag 0) spans length tiles downward from its start, and a
                  // horizontal door (flag 1) spans along x. Door 0 covers x 4 to 6 at y 19 on map
                  // 2.
                  if (this.doors[k][3] == 0 && tileX == this.doors[k][1] && tileY >= this.doors[k][2] && tileY < this.doors[k][2] + this.doors[k][4]
                        || this.doors[k][3] == 1 && tileX >= this.doors[k][1] && tileX < this.doors[k][1] + this.doors[k][4] && tileY == this.doors[k][2]) {
                     this.spawnDirection = this.doors[k][6];
                     this.spawnX = this.doors[k][7];
                     this.spawnY = this.doors[k][8];
                     this.nextMap = this.doors[k][5];
                     this.player.setAnimation(this.player.heading);
                     // The fade loads nextMap when it reaches full strength.
                     this.setTransition(3, this.screenState);
                     break;
                  }
               }
            }
         }
         // Events fire on the same kind of tile spans as doors, once each, and the first match
         // starts its event and ends this update.
         for (int k = 0; k < this.eventTable.length; k++) {
            if (this.currentMap == this.eventTable[k][0] && this.eventTable[k][5] == 0) {
               int tileX = this.player.x / 16;
               int tileY = this.player.y / 16;
               if (this.eventTable[k][3] == 0 && tileX == this.eventTable[k][1] && tileY >= this.eventTable[k][2] && tileY < this.eventTable[k][2] + this.eventTable[k][4]
                     || this.eventTable[k][3] == 1 && tileX >= this.eventTable[k][1] && tileX < this.eventTable[k][1] + this.eventTable[k][4] && tileY == this.eventTable[k][2]) {
                  this.startEvent(k);
                  return;
               }
            }
         }
         return;
      }
      // The intro picture bobs between x offsets 24 and 38, one pixel per frame.
      this.logoOffset += this.logoDir;
      if (this.logoOffset > 38) {
         this.logoOffset = 38;
         this.logoDir = -1;
      }
      if (this.logoOffset < 24) {
         this.logoOffset = 24;
         this.logoDir = 1;
      }
      // Typewriter: one more character per frame, but the counter waits 5 frames at a full-width
      // comma and 7 frames at a full-width full stop or exclamation mark.
      if (this.textCount < this.introText.length()) {
         if (this.textDelay > 0) {
            this.textDelay--;
         }
         String shown = this.introText.substring(0, this.textCount + 1);
         if (this.textDelay == 0) {
            this.textCount++;
         }
         char next = '1';
         if (this.textCount < this.introText.length()) {
            next = this.introText.charAt(this.textCount);
         }
         // pause a little after punctuation
         if ((next == '\uff0c' || next == '\u3002' || next == '\uff01') && this.textDelay == 0) {
            this.textDelay = 7;
            if (next == '\uff0c') {
               this.textDelay = 5;
            }
         }
         this.textLines = new String[1][];
         this.textLines[0] = this.wrapText(shown, 12);
         return;
      }
      // The text is complete, either typed out or skipped by a key, so the intro zooms out.
      if (this.textCount == this.introText.length()) {
         this.setTransition(1, this.screenState);
         this.animTick = 0;
      }
   }

   /**
    * Starts an event: it marks the event done, stops the current actor's animation and starts the
    * camera pan from that actor. Kind 0 hands the camera to the NPC whose id is at index 7 and
    * resets the path walk. Kind 1 opens the dialog screen with the storyTexts entry at index 7.
    */
   void startEvent(int event) {
      this.eventTable[event][5] = 1;
      this.scriptRunning = true;
      this.currentEvent = event;
      this.activeActor.setAnimation(this.activeActor.heading);
      this.walkTargetX = this.activeActor.x;
      this.walkTargetY = this.activeActor.y;
      if (this.eventTable[event][6] == 0) {
         for (int k = 0; k < this.npcs.length; k++) {
            if (this.npcs[k].id == this.eventTable[event][7]) {
               // The previous actor becomes a normal actor updated by the NPC loop, while the
               // chosen NPC is marked stopped so that only the script moves it.
               this.activeActor.stopped = false;
               this.activeActor = this.npcs[k];
               this.activeActor.stopped = true;
               break;
            }
         }
         this.reachedTarget = false;
         this.triggerStep = 0;
         return;
      }
      this.dialogPage = 0;
      this.dialogLineOffset = 0;
      this.screenState = this.stateDialog;
      // Only the first '@' page of the text is used, and each of its speeches becomes one dialog
      // page.
      this.textLines = this.parseDialog(this.storyTexts[this.eventTable[event][7]], 12)[0];
      this.textOwners = new int[this.textLines.length];
      for (int k = 0; k < this.textOwners.length; k++) {
         // Subtracting 'A' (65) turns the leading speaker letter into a row of `spriteSheets` and
         // `spriteOffsets`. Letter A is 0, and the tables hold 20 speakers.
         this.textOwners[k] = this.textLines[k][0].charAt(0) - 65;
         this.textLines[k][0] = this.textLines[k][0].substring(1);
      }
   }

   /**
    * Advances both fighters each frame. The player may choose a command only when both are idle
    * (animation 0) and no cooldown is running.
    */
   public void updateBattle() {
      this.player.update();
      this.player.opponent.update();
      if (this.player.opponent.animation == 0 && this.player.animation == 0 && this.actionCooldown == 0) {
         this.canAct = true;
      } else {
         this.canAct = false;
      }
      if (this.actionCooldown != 0) {
         this.actionCooldown--;
         if (this.actionCooldown == 0) {
            this.player.opponent.setAnimation(2);
         }
      }
   }

   /**
    * Only the first key held is kept; further presses are ignored until run processes its release.
    */
   protected void keyPressed(int key) {
      this.lastKey = key;
      if (!this.keyPending) {
         this.keyPending = true;
         this.pendingKey = key;
      }
   }

   /**
    * Acts on one key press according to the state. While paused, only the right soft key works: it
    * resumes and restarts the MIDI player if the volume is above 0. While a transition runs, keys
    * do nothing.
    */
   void handleKey(int key) {
      // `keyHandled` makes each press act once, even though `run` calls this every frame.
      // `handleKeyRelease` clears it on release, so holding a key does not repeat.
      if (this.keyHandled) {
         return;
      }
      if (this.paused) {
         if (key == keySoftRight) {
            this.paused = false;
            if (this.midiPlayer != null && this.volume > 0) {
               try {
                  this.midiPlayer.start();
               } catch (MediaException e) {
                  e.printStackTrace();
               }
            }
         }
      } else if (!this.transitionBusy) {
         // After a game over in a state above loading, the left soft key, fire or 5 zoom back to
         // the title.
         if (this.gameOver && this.screenState > this.stateLoading) {
            if (key == keySoftLeft || key == keyFire || key == KEY_NUM5) {
               this.setTransition(1, this.stateTitle);
            }
         } else if (key == keySoftLeft && this.screenState > this.stateLoading) {
            this.savedState = this.screenState;
            this.setTransition(2, this.statePauseMenu);
         } else {
            switch (this.screenState) {
               case 0:
               case 4:
                  this.handleMenuKey(key);
                  break;
               case 1:
               case 3:
                  // In help and about, confirm returns to the previous state, and up and down
                  // change the scroll speed until the key is released.
                  if (key == keyFire || key == keySoftRight || key == KEY_NUM5) {
                     this.screenState = this.previousState;
                  } else if (key == keyDown || key == KEY_NUM8) {
                     this.scrollDelta = -3;
                  } else if (key == keyUp || key == KEY_NUM2) {
                     this.scrollDelta = 6;
                  }
                  break;
               case 2:
                  this.handleOptionKey(key);
                  break;
               case 6:
                  this.handleBattleKey(key);
                  break;
               case 7:
                  if (!this.scriptRunning) {
                     this.handleMapKey(key);
                  }
                  break;
               case 8:
                  this.handleTextKey(key);
                  break;
               case 10:
                  this.handleItemKey(key);
                  break;
               case 11:
                  this.handleShopKey(key);
                  break;
               default:
                  break;
            }
         }
      }
      this.keyHandled = true;
   }

   /**
    * Uses (mode 0) or sells (mode 1) the bag entry at index; indices out of range, including -1,
    * do nothing. Restores are capped at level * 10 life and level * 15 inner power. Using a
    * restore, equipping into an empty slot or selling removes the entry; equipping over an item
    * swaps the old item into the same bag slot.
    */
   void useItem(int index, int mode) {
      if (this.bagItems != null && index >= 0 && index <= this.bagItems.length - 1) {
         int item = this.bagItems[index];
         if (mode == 0) {
            if (this.itemStats[item][0] < 2) {
               return;
            }
            if (this.itemStats[item][0] == 2) {
               this.player.life = this.player.life + this.itemStats[item][1] > this.player.level * 10 ? this.player.level * 10 : this.player.life + this.itemStats[item][1];
               this.player.mp = this.player.mp + this.itemStats[item][2] > this.player.level * 15 ? this.player.level * 15 : this.player.mp + this.itemStats[item][2];
            } else if (this.itemStats[item][0] == 3) {
               if (this.weaponId != -1) {
                  int oldWeapon = this.weaponId;
                  this.weaponId = item;
                  this.bagItems[index] = oldWeapon;
                  return;
               }
               this.weaponId = item;
            } else {
               if (this.armorId != -1) {
                  int oldArmor = this.armorId;
                  this.armorId = item;
                  this.bagItems[index] = oldArmor;
                  return;
               }
               this.armorId = item;
            }
         } else if (mode == 1) {
            if (this.itemStats[item][0] == 0) {
               return;
            }
            this.coins += this.itemStats[item][5];
         }
         // Removal copies all entries but index into a shorter array, so {27, 33} without index 0
         // becomes {33}, and a one-item bag becomes null.
         if (this.bagItems.length == 1) {
            this.bagItems = null;
            return;
         }
         int[] remaining = new int[this.bagItems.length - 1];
         int skipped = 0;
         for (int k = 0; k < this.bagItems.length; k++) {
            if (index == k) {
               skipped = 1;
            } else {
               remaining[k - skipped] = this.bagItems[k];
            }
         }
         this.bagItems = remaining;
      }
   }

   /**
    * Adds item to the end of the bag. Buying refuses types 0 and 1 and needs twice the base price,
    * which it subtracts: item 19 costs 30, so 100 coins leave 70.
    */
   void addItem(int item, boolean buy) {
      if (this.itemStats[item][0] < 2 && buy) {
         return;
      }
      if (buy) {
         if (this.coins < this.itemStats[item][5] << 1) {
            return;
         }
         this.coins -= this.itemStats[item][5] << 1;
      }
      if (this.bagItems == null) {
         this.bagItems = new int[1];
         this.bagItems[0] = item;
         return;
      }
      int[] grown = new int[this.bagItems.length + 1];
      System.arraycopy(this.bagItems, 0, grown, 0, this.bagItems.length);
      grown[this.bagItems.length] = item;
      this.bagItems = grown;
   }

   /**
    * Handles title and pause menu keys once menuReady is set: fire, 5 or the left soft key choose
    * the entry under the cursor, and the arrows move the cursor around six entries with wrap.
    * Before that, 5 or fire can only open the menu, and only late in the intro.
    */
   public void handleMenuKey(int key) {
      if (this.menuReady) {
         switch (key) {
            case keySoftLeft:
            case keyFire:
            case KEY_NUM5:
               switch (this.menuCursor) {
                  case 0:
                     // On the title screen, entries 0 and 1 start a new game through the curtains;
                     // run switches to the loading state when they close.
                     if (this.screenState == this.stateTitle) {
                        this.storyMode = true;
                        this.levelLoading = true;
                        this.currentMap = 1;
                        this.textCount = 0;
                        this.setTransition(0, this.stateTitle);
                        break;
                     }
                     // In the pause menu, this resumes by zooming out to the saved state.
                     this.setTransition(1, this.savedState);
                     break;
                  case 1:
                     if (this.screenState == this.stateTitle) {
                        this.storyMode = true;
                        this.levelLoading = true;
                        this.currentMap = 1;
                        this.textCount = 0;
                        this.setTransition(0, this.stateTitle);
                        break;
                     }
                     this.restoreGame();
                     this.setTransition(1, this.savedState);
                     break;
                  case 2:
                     this.previousState = this.screenState;
                     this.screenState = this.stateOptions;
                     break;
                  case 3:
                     this.previousState = this.screenState;
                     this.screenState = this.stateAbout;
                     this.menuScroll = 155;
                     this.scrollLines = this.contactLines;
                     break;
                  case 4:
                     this.previousState = this.screenState;
                     this.screenState = this.stateHelp;
                     this.menuScroll = 155;
                     this.scrollLines = this.helpLines;
                     break;
                  case 5:
                     // Exit from the title screen stores the volume as int 0 of the record, keeps
                     // any saved ints after it, and then sets the state that ends the loop. From
                     // the pause menu this entry returns to the title.
                     if (this.screenState == this.stateTitle) {
                        int[] stored = this.readInts(this.readRecord("ChouNN"), 2);
                        int[] data = this.readInts(this.readRecord("ChouNN"), stored[1]);
                        if (stored[1] == 0) {
                           data = new int[1];
                        }
                        data[0] = this.volume;
                        this.writeRecord(this.toBytes(data), "ChouNN");
                        this.screenState = this.stateExit;
                        break;
                     }
                     this.screenState = this.stateTitle;
                     break;
                  default:
                     break;
               }
               break;
            case keyRight:
            case keyDown:
            case KEY_NUM6:
            case KEY_NUM8:
               // The cursor wraps: down from 5 goes to 0 and up from 0 goes to 5.
               this.menuCursor = this.menuCursor + 1 > 5 ? 0 : this.menuCursor + 1;
               break;
            case keyLeft:
            case keyUp:
            case KEY_NUM2:
            case KEY_NUM4:
               this.menuCursor = this.menuCursor - 1 < 0 ? 5 : this.menuCursor - 1;
               break;
            default:
               break;
         }
      } else if (this.introTicks > 13 && this.introPhase4 && (key == KEY_NUM5 || key == keyFire)) {
         this.menuShown = true;
      }
   }

   void restoreGame() {}

   void saveGame() {}

   /**
    * Up and down switch between the volume row and the full-screen row. On the volume row, left
    * and right set volumeStep to -10 or +10, which drawVolumeMenu applies every frame until the
    * key is released; on the full-screen row they toggle full screen.
    */
   public void handleOptionKey(int key) {
      switch (key) {
         case keySoftRight:
         case keyFire:
         case KEY_NUM5:
            this.screenState = this.previousState;
            break;
         case keyRight:
         case KEY_NUM6:
            if (this.optionsCursorOn) {
               this.fullScreenOption = !this.fullScreenOption;
               break;
            }
            this.volumeStep = 10;
            break;
         case keyLeft:
         case KEY_NUM4:
            if (this.optionsCursorOn) {
               this.fullScreenOption = !this.fullScreenOption;
               break;
            }
            this.volumeStep = -10;
            break;
         case keyDown:
         case keyUp:
         case KEY_NUM2:
         case KEY_NUM8:
            this.optionsCursorOn = !this.optionsCursorOn;
            break;
         default:
            break;
      }
   }

   /**
    * Map keys. In storyMode, fire or 5 skip the intro text; on a chapter page they start the fade,
    * and after event 6 a zoom back to the title. Otherwise the right soft key opens the status
    * panel, # toggles the big map and key 1 cycles the player's level. Every key is also passed to
    * the player as a direction.
    */
   public void handleMapKey(int key) {
      if (this.storyMode) {
         if (key == keyFire || key == KEY_NUM5) {
            this.textCount = this.introText.length();
         }
         return;
      }
      if (!this.mapVisible) {
         if (key == keyFire || key == KEY_NUM5) {
            this.setTransition(3, this.screenState);
            if (this.currentEvent == 6) {
               this.setTransition(1, this.stateTitle);
            }
         }
         return;
      }
      switch (key) {
         case keySoftRight:
            this.statusOpen = true;
            this.panelIndex = 0;
            this.screenState = this.stateStatus;
            break;
         case keyRight:
         case KEY_NUM6:
            this.panelIndex = this.panelIndex + 1 > 2 ? 0 : this.panelIndex + 1;
            break;
         case keyLeft:
         case KEY_NUM4:
            this.panelIndex = this.panelIndex - 1 < 0 ? 2 : this.panelIndex - 1;
            break;
         case keyPound:
            this.bigMapOpen = !this.bigMapOpen;
            break;
         // Key 1 moves to the next entry of cheatLevels, wrapping to the first.
         case KEY_NUM1:
            this.cheatLevelIndex++;
            if (this.cheatLevelIndex == this.cheatLevels.length) {
               this.cheatLevelIndex = 0;
            }
            this.player.setLevel(this.cheatLevels[this.cheatLevelIndex]);
            break;
         default:
            break;
      }
      this.player.setDirection(key);
   }

   /**
    * Battle keys. While a message shows, fire or 5 only close the battle, and only once the
    * message box is fully open. Otherwise, when the player can act and is alive, the arrows move
    * between the four commands or through an open list, and fire runs the command.
    */
   public void handleBattleKey(int key) {
      if (key != KEY_NUM5 && key != keyFire || this.currentMessage.length() <= 1) {
         if (this.canAct && this.player.life > 0) {
            switch (key) {
               case keyFire:
               case KEY_NUM5:
                  // Attack starts the player's animation 2. Flee (command 2) either ends the
                  // battle or sets a 6-frame cooldown and shows the fail notice.
                  if (this.battleCommand != 1 && this.battleCommand != 3) {
                     if (this.battleCommand == 2) {
                        // fleeing succeeds on every other frame
                        if (this.animTick % 2 == 0) {
                           this.player.opponent.dead = true;
                           this.player.inBattle = false;
                           this.walkGrid[this.player.opponent.targetY][this.player.opponent.targetX] = 0;
                           this.player.setAnimation(this.player.heading);
                           this.battleCommand = 0;
                           this.setTransition(1, this.stateMap);
                           break;
                        }
                        this.actionCooldown = 6;
                        this.fleeFailed = true;
                        break;
                     }
                     this.player.setAnimation(2);
                     break;
                  }
                  // Fire on an open skill list spends that skill's cost or shows the low-power
                  // notice; on an open item list it uses the item and starts a cooldown. Either
                  // way, fire then toggles the list and resets its cursor.
                  if (this.battleCommand == 1) {
                     if (this.bagPanelOpen && this.battleSkills != null && this.battleSkills.length > 0) {
                        if (this.player.mp >= this.skillCosts[this.bagCursor]) {
                           this.player.mp -= this.skillCosts[this.bagCursor];
                           this.player.setAnimation(2);
                        } else {
                           this.strengthLow = true;
                           this.actionCooldown = 6;
                        }
                     }
                  } else if (this.bagPanelOpen && this.bagItems != null) {
                     this.useItem(this.bagCursor, 0);
                     this.actionCooldown = 6;
                  }
                  this.bagPanelOpen = !this.bagPanelOpen;
                  this.bagScroll = 0;
                  this.bagCursor = 0;
                  break;
               // Right moves any command other than 1 to 1, and moves 1 to 3. With a list open, it
               // only closes the item list.
               case keyRight:
               case KEY_NUM6:
                  if (!this.bagPanelOpen) {
                     if (this.battleCommand != 0 && this.battleCommand != 2 && this.battleCommand != 3) {
                        this.battleCommand = 3;
                        break;
                     }
                     this.battleCommand = 1;
                     break;
                  }
                  if (this.battleCommand == 3) {
                     this.bagPanelOpen = !this.bagPanelOpen;
                     this.bagScroll = 0;
                     this.bagCursor = 0;
                  }
                  break;
               // Left mirrors right: it moves 3 to 1 and any other command to 3. With a list open,
               // it only closes the skill list.
               case keyLeft:
               case KEY_NUM4:
                  if (!this.bagPanelOpen) {
                     if (this.battleCommand != 0 && this.battleCommand != 2 && this.battleCommand != 1) {
                        this.battleCommand = 1;
                        break;
                     }
                     this.battleCommand = 3;
                     break;
                  }
                  if (this.battleCommand == 1) {
                     this.bagPanelOpen = !this.bagPanelOpen;
                     this.bagScroll = 0;
                     this.bagCursor = 0;
                  }
                  break;
               // Scrolling starts once the cursor is past row 1 and entries remain below. With
               // five items, down from cursor 2 gives scroll -1 and cursor 3, then scroll -2 and
               // cursor 4, and after that the cursor stays at 4.
               case keyDown:
               case KEY_NUM8:
                  if (this.bagPanelOpen) {
                     if (this.battleCommand == 1 && this.battleSkills != null || this.battleCommand == 3 && this.bagItems != null) {
                        int length = this.battleSkills.length;
                        if (this.battleCommand == 3) {
                           length = this.bagItems.length;
                        }
                        if (this.bagCursor > 1 && length + this.bagScroll > 3) {
                           this.bagScroll--;
                        }
                        this.bagCursor = this.bagCursor + 1 > length - 1 ? length - 1 : this.bagCursor + 1;
                     }
                     break;
                  }
                  // Without a list, down moves command 2 to 0 and every other command to 2.
                  if (this.battleCommand != 0 && this.battleCommand != 1 && this.battleCommand != 3) {
                     this.battleCommand = 0;
                     break;
                  }
                  this.battleCommand = 2;
                  break;
               case keyUp:
               case KEY_NUM2:
                  if (this.bagPanelOpen) {
                     if (this.bagCursor + this.bagScroll == 0 && this.bagScroll < 0) {
                        this.bagScroll++;
                     }
                     this.bagCursor = this.bagCursor - 1 < 0 ? 0 : this.bagCursor - 1;
                     break;
                  }
                  // Without a list, up moves command 0 to 2 and every other command to 0.
                  if (this.battleCommand != 1 && this.battleCommand != 2 && this.battleCommand != 3) {
                     this.battleCommand = 2;
                     break;
                  }
                  this.battleCommand = 0;
                  break;
               // Key 0 closes an open list without using anything.
               case KEY_NUM0:
                  if (this.battleCommand != 1 && this.battleCommand != 3) {
                     break;
                  }
                  this.bagPanelOpen = false;
                  this.bagScroll = 0;
                  this.bagCursor = 0;
                  break;
               default:
                  break;
            }
         }
         return;
      }
      // Closes the battle after a message: the opponent is marked dead, its cell becomes walkable
      // again, and a zoom returns to the map.
      if (this.curtainStep == 100) {
         this.player.opponent.dead = true;
         this.player.inBattle = false;
         this.walkGrid[this.player.opponent.targetY][this.player.opponent.targetX] = 0;
         this.player.setAnimation(this.player.heading);
         this.battleCommand = 0;
         this.curtainStep = 0;
         this.currentMessage = "";
         this.setTransition(1, this.stateMap);
      }
   }

   /**
    * Fire, 5 or down show the next two lines of the current speech, and past its end the next
    * speech starts. After the last speech the map returns and the script continues: a next event
    * of -1 pans back to the player (events 2 and 6 also start their chapter fade), and any other
    * number starts that event.
    */
   public void handleTextKey(int key) {
      if (key == keyFire || key == KEY_NUM5 || key == keyDown || key == KEY_NUM8) {
         this.dialogLineOffset += 2;
         if (this.dialogLineOffset >= this.textLines[this.dialogPage].length) {
            this.dialogPage++;
            this.dialogLineOffset = 0;
            if (this.dialogPage == this.textLines.length) {
               this.dialogPage--;
               this.screenState = this.stateMap;
               if (this.scriptRunning) {
                  if (this.eventTable[this.currentEvent][this.eventTable[this.currentEvent].length - 1] == -1) {
                     if (this.currentEvent == 2 || this.currentEvent == 6) {
                        this.scriptRunning = false;
                        this.chapterPending = false;
                        this.setTransition(3, this.screenState);
                     }
                     this.returningHome = true;
                  } else {
                     this.startEvent(this.eventTable[this.currentEvent][this.eventTable[this.currentEvent].length - 1]);
                  }
               }
            }
         }
      }
   }

   /**
    * Status screen keys. The right soft key starts closing the panel, and left and right change
    * the page; entering the bag resets its cursor. Up and down move the bag cursor, or switch
    * between the two rows of the use and cancel pop-up. Fire opens the pop-up or carries out its
    * choice.
    */
   public void handleItemKey(int key) {
      switch (key) {
         case keySoftRight:
            this.statusClosing = true;
            this.statusOpen = false;
            break;
         case keyFire:
         case KEY_NUM5:
            if (this.itemMenuOpen) {
               if (!this.itemCancelSelected && this.bagItems != null) {
                  this.useItem(this.bagCursor, 0);
                  if (this.bagItems == null) {
                     this.bagCursor = 0;
                  } else {
                     // After a use removes an entry, the view scrolls up one row if it was
                     // scrolled, and the cursor stays inside the shorter bag.
                     if (this.bagScroll < 0) {
                        this.bagScroll++;
                        if (this.bagCursor < this.bagItems.length) {
                           this.bagCursor--;
                        }
                     }
                     if (this.bagCursor >= this.bagItems.length) {
                        this.bagCursor--;
                     }
                  }
               }
               this.itemCancelSelected = false;
            }
            this.itemMenuOpen = !this.itemMenuOpen;
            if (this.bagItems == null) {
               this.itemMenuOpen = false;
            }
            break;
         case keyRight:
         case KEY_NUM6:
            this.panelIndex = this.panelIndex + 1 > 2 ? 0 : this.panelIndex + 1;
            if (this.panelIndex == 1) {
               this.bagScroll = 0;
               this.bagCursor = 0;
               this.itemMenuOpen = false;
            }
            break;
         case keyLeft:
         case KEY_NUM4:
            this.panelIndex = this.panelIndex - 1 < 0 ? 2 : this.panelIndex - 1;
            if (this.panelIndex == 1) {
               this.bagScroll = 0;
               this.bagCursor = 0;
               this.itemMenuOpen = false;
            }
            break;
         case keyDown:
         case KEY_NUM8:
            if (this.panelIndex == 1 && this.bagItems != null) {
               if (this.itemMenuOpen) {
                  this.itemCancelSelected = !this.itemCancelSelected;
                  break;
               }
               // Scrolling starts once the cursor is past row 2 and more than four rows remain
               // beyond the scroll, which keeps the cursor within the four visible rows.
               if (this.bagCursor > 2 && this.bagItems.length + this.bagScroll > 4) {
                  this.bagScroll--;
               }
               this.bagCursor = this.bagCursor + 1 > this.bagItems.length - 1 ? this.bagItems.length - 1 : this.bagCursor + 1;
            }
            break;
         case keyUp:
         case KEY_NUM2:
            if (this.panelIndex == 1 && this.bagItems != null) {
               if (this.itemMenuOpen) {
                  this.itemCancelSelected = !this.itemCancelSelected;
                  break;
               }
               if (this.bagCursor + this.bagScroll == 0 && this.bagScroll < 0) {
                  this.bagScroll++;
               }
               this.bagCursor = this.bagCursor - 1 < 0 ? 0 : this.bagCursor - 1;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Shop keys, taken only once the panel is fully open. The right soft key closes the panel, fire
    * opens the buy, sell and cancel menu or carries out its choice, and the arrows move the action
    * or the item cursor.
    */
   public void handleShopKey(int key) {
      if (this.panelY != 188) {
         return;
      }
      switch (key) {
         case keySoftRight:
            this.statusClosing = true;
            this.statusOpen = false;
            break;
         case keyFire:
         case KEY_NUM5:
            if (this.shopMenuOpen) {
               // Buy adds one copy if it is affordable. Sell removes the first matching bag entry
               // and does nothing when none is found. Cancel (action 2) just closes the menu.
               if (this.shopAction == 0) {
                  this.addItem(this.shopItems[this.shopSelected], true);
               } else if (this.shopAction == 1) {
                  this.useItem(this.indexOfItem(this.shopItems[this.shopSelected]), 1);
               }
            } else {
               this.shopAction = 0;
            }
            this.shopMenuOpen = !this.shopMenuOpen;
            break;
         case keyRight:
         case keyDown:
         case KEY_NUM6:
         case KEY_NUM8:
            if (this.shopMenuOpen) {
               this.shopAction = this.shopAction + 1 > 2 ? 0 : this.shopAction + 1;
               break;
            }
            // The item cursor stops at length - 2, and the list scrolls once the cursor is past
            // row 2 with more than four entries remaining.
            if (this.shopSelected > 2 && this.shopItems.length - 1 + this.shopScroll > 4) {
               this.shopScroll--;
            }
            this.shopSelected = this.shopSelected + 1 > this.shopItems.length - 2 ? this.shopItems.length - 2 : this.shopSelected + 1;
            break;
         case keyLeft:
         case keyUp:
         case KEY_NUM2:
         case KEY_NUM4:
            if (this.shopMenuOpen) {
               this.shopAction = this.shopAction - 1 < 0 ? 2 : this.shopAction - 1;
               break;
            }
            if (this.shopSelected + this.shopScroll == 0 && this.shopScroll < 0) {
               this.shopScroll++;
            }
            this.shopSelected = this.shopSelected - 1 < 0 ? 0 : this.shopSelected - 1;
            break;
         default:
            break;
      }
   }

   /**
    * Returns the first bag index that holds item, or -1 when the item is absent or the bag is
    * empty.
    */
   int indexOfItem(int item) {
      int notFound = -1;
      if (this.bagItems != null) {
         for (int k = 0; k < this.bagItems.length; k++) {
            if (this.bagItems[k] == item) {
               return k;
            }
         }
         return notFound;
      }
      return notFound;
   }

   /**
    * Releases of any key other than the pending one are ignored, so a second key pressed and let
    * go during a hold has no effect.
    */
   protected void keyReleased(int key) {
      this.lastKeyRelease = key;
      if (key == this.pendingKey) {
         this.keyReleasePending = true;
      }
   }

   /**
    * Ends a press: it clears keyHandled so the next press can act, stops volume changes on title
    * screens, stops the player walking on the map, and stops the extra scrolling in help or about.
    */
   void handleKeyRelease() {
      this.keyHandled = false;
      if (this.screenState != this.stateAbout && this.screenState != this.stateHelp) {
         if (this.screenState < this.stateLoading) {
            this.volumeStep = 0;
         } else if (this.screenState == this.stateMap) {
            this.player.resetDirection();
         }
      } else {
         this.scrollDelta = 0;
      }
   }

   /**
    * Called when the canvas is hidden: it pauses, releases the held key, moves any state above
    * loading to the pause menu with the cursor at 0, and stops the music.
    */
   protected void hideNotify() {
      this.paused = true;
      this.keyReleased(this.pendingKey);
      if (this.screenState > this.stateLoading) {
         this.savedState = this.screenState;
         this.menuCursor = 0;
         this.screenState = this.statePauseMenu;
      }
      if (this.midiPlayer != null && this.volume > 0) {
         try {
            this.midiPlayer.stop();
         } catch (MediaException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Chooses a track for the state and map, and starts it if it differs from the current one.
    * States 0 to 3 use track 0, loading plays nothing, battle and status use track 4, and the
    * other play states, the pause menu included, use track 1 on map 1, track 2 on map 3 and track
    * 3 elsewhere. At volume 0 it closes the player instead.
    */
   private void updateMusic() {
      int music = -1;
      boolean loop = true;
      if (this.screenState != this.stateTitle && (this.screenState <= this.stateTitle || this.screenState >= this.statePauseMenu)) {
         if (this.screenState == this.stateLoading) {
            music = 8;
         } else if (this.screenState != this.stateBattle && this.screenState != this.stateStatus) {
            if (this.screenState == this.stateMap || this.screenState > this.stateTitle && this.screenState < this.statePauseMenu
                  || this.screenState == this.stateShop || this.screenState == this.statePauseMenu
                  || this.screenState == this.stateDialog || this.screenState == this.stateStatus) {
               if (this.currentMap == 1) {
                  music = 1;
               } else if (this.currentMap == 3) {
                  music = 2;
               } else {
                  music = 3;
               }
            }
         } else {
            music = 4;
         }
      } else {
         music = 0;
      }
      if (this.volume == 0) {
         this.stopMusic();
         return;
      }
      if (music != -1 && (this.currentMusic != music || this.midiPlayer == null)) {
         if (this.currentMusic > -1) {
            this.stopMusic();
         }
         // Loading closes the current track and plays nothing, and currentMusic keeps its old
         // number.
         if (music == 8) {
            return;
         }
         this.currentMusic = music;
         try {
            // Tracks are resources named by their number, played as MIDI and looped without end.
            // Errors are caught and ignored, which leaves no music playing.
            this.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/" + music), "audio/midi");
            this.midiPlayer.realize();
            if (loop) {
               this.midiPlayer.setLoopCount(-1);
            } else {
               this.midiPlayer.setLoopCount(1);
            }
            this.volumeControl = (VolumeControl) this.midiPlayer.getControl("VolumeControl");
            this.volumeControl.setLevel(this.volume);
            this.midiPlayer.start();
         } catch (IOException e) {
         } catch (MediaException e) {
         }
      }
   }

   /**
    * Closing frees the player, and the next updateMusic creates a new one.
    */
   private final void stopMusic() {
      if (this.midiPlayer != null) {
         this.midiPlayer.close();
         this.midiPlayer = null;
      }
   }

   /**
    * Returns record 1 of the named store, creating the store if it is absent. It returns null when
    * the store holds no records or when any error occurs.
    */
   private byte[] readRecord(String name) {
      byte[] data = null;
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() == 0) {
            data = null;
         } else {
            data = store.getRecord(1);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
      return data;
   }

   /**
    * Reads count big-endian ints from data; null data or missing bytes leave the remaining values
    * at 0.
    */
   private int[] readInts(byte[] data, int count) {
      int[] values = new int[count];
      if (data != null) {
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
         try {
            if (data != null) {
               for (int k = 0; k < values.length; k++) {
                  values[k] = stream.readInt();
               }
            }
            stream.close();
         } catch (IOException e) {
         }
      }
      return values;
   }

   /**
    * Writes data as record 1, adding it to an empty store or replacing the one there.
    */
   private void writeRecord(byte[] data, String name) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
         store = null;
      } catch (Exception e) {
         // A failed write still closes the store.
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception closeError) {
         }
      }
   }

   /**
    * Packs the ints big-endian, four bytes each, which is the format readInts reads.
    */
   private byte[] toBytes(int[] values) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(bytes);
      try {
         for (int k = 0; k < values.length; k++) {
            stream.writeInt(values[k]);
         }
      } catch (IOException e) {
      }
      byte[] data = bytes.toByteArray();
      try {
         stream.close();
         bytes.close();
      } catch (IOException e) {
      }
      return data;
   }

   // splits a dialog into pages ('@') and speeches ('$'), each wrapped to the given width
   public String[][][] parseDialog(String text, int width) {
      String rest = text;
      if (text.charAt(0) == '@') {
         rest = text.substring(1);
      }
      String[][][] pages = new String[this.countChar(rest, '@') + 1][][];
      int page = 0;
      int pageEnd;
      do {
         pageEnd = rest.indexOf('@');
         String pageText;
         if (pageEnd != -1) {
            int start = 0;
            if (rest.charAt(0) == '@') {
               start = 1;
            }
            pageText = rest.substring(start, pageEnd);
         } else {
            int start = 0;
            if (rest.charAt(0) == '@') {
               start = 1;
            }
            pageText = rest.substring(start);
         }
         if (pageText.charAt(0) == '$') {
            pageText = pageText.substring(1);
         }
         int speeches = this.countChar(pageText, '$') + 1;
         pages[page] = new String[speeches][];
         int speech = 0;
         int speechEnd;
         do {
            speechEnd = pageText.indexOf('$');
            String speechText;
            if (speechEnd != -1) {
               int start = 0;
               if (pageText.charAt(0) == '$') {
                  start = 1;
               }
               speechText = pageText.substring(start, speechEnd);
            } else {
               int start = 0;
               if (pageText.charAt(0) == '$') {
                  start = 1;
               }
               speechText = pageText.substring(start);
            }
            pages[page][speech] = this.wrapText(speechText, width);
            if (speechEnd != -1) {
               pageText = pageText.substring(speechEnd + 1);
            }
            speech++;
         } while (speechEnd != -1);
         if (pageEnd != -1) {
            rest = rest.substring(pageEnd + 1);
         }
         page++;
      } while (pageEnd != -1);
      return pages;
   }

   // splits text at '/' and breaks longer parts into lines of the given width
   public String[] wrapText(String text, int width) {
      if (text.charAt(0) == '/') {
         text = text.substring(1);
      }
      if (text.charAt(text.length() - 1) == '/') {
         text = text.substring(0, text.length() - 1);
      }
      int parts = this.countChar(text, '/') + 1;
      int count = 0;
      String[] lines = new String[200];
      for (int part = 0; part < parts; part++) {
         int slash = text.indexOf('/');
         String line;
         if (slash != -1) {
            line = text.substring(0, slash);
            text = text.substring(slash + 1);
         } else {
            line = text;
         }
         if (line.length() > width) {
            do {
               lines[count] = line.substring(0, width);
               line = line.substring(width);
               count++;
               if (0 < line.length() && line.length() <= width) {
                  lines[count] = line;
                  count++;
               }
            } while (line.length() > width);
         } else {
            lines[count] = line;
            count++;
         }
      }
      String[] result = new String[count];
      System.arraycopy(lines, 0, result, 0, count);
      return result;
   }

   /**
    * Counts how often character occurs by cutting the text after each match.
    */
   private int countChar(String text, char character) {
      int count = 0;
      int index;
      do {
         index = text.indexOf(character);
         if (index != -1) {
            count++;
            text = text.substring(index + 1);
         }
      } while (index != -1);
      return count;
   }

   /**
    * Opens a class resource as a data stream.
    */
   private DataInputStream openDataStream(String path) {
      return new DataInputStream(this.getClass().getResourceAsStream(path));
   }

   private void closeStream(DataInputStream stream) {
      try {
         stream.close();
      } catch (IOException e) {
      }
   }

   // reads the table at the given index from a run-length packed stream
   private short[][] readSprites(DataInputStream stream, int index) {
      int rows = 0;
      int header = 0;
      int total = 0;
      short[] values = null;
      int ragged = 0;
      try {
         int skipped = 0;
         while (skipped++ < index) {
            stream.skipBytes(2);
            stream.skipBytes(stream.readShort() & 0xfff);
         }
         int packed = stream.readShort() << 16 | stream.readShort() & 0xffff;
         rows = packed >>> 23;
         header = (packed & 0x7fffff) >>> 12;
         ragged = (header & 0x400) > 0 ? 1 : 0;
         total = ragged != 0 ? (header & 0x3ff) + rows : rows * header;
         values = new short[total];
         int position = 0;
         while (position < total) {
            byte value = stream.readByte();
            // Bytes are literal values, except -128, which escapes a control short. Mode 1 copies
            // the next run-length shorts, mode 2 repeats one byte and any other mode repeats one
            // short, each run-length times.
            if (value != -128) {
               values[position++] = value;
               continue;
            }
            short control = stream.readShort();
            int runLength = control & 0xfff;
            int mode = control >> 12;
            switch (mode) {
               case 1: {
                  int n = 0;
                  while (n++ < runLength) {
                     values[position++] = stream.readShort();
                  }
                  continue;
               }
               default: {
                  short repeated;
                  if (2 == mode) {
                     repeated = stream.readByte();
                  } else {
                     repeated = stream.readShort();
                  }
                  int n = 0;
                  while (n++ < runLength) {
                     values[position++] = repeated;
                  }
                  continue;
               }
            }
         }
      } catch (EOFException e) {
         // A stream that ends early gives null.
         return null;
      } catch (IOException e) {
      }
      // Fills the rows from the last value backwards. With a fixed width of 3, six values a to f
      // give {a, b, c} and {d, e, f}. In the varying form, the values {1, 2, x, y, z} give the
      // rows {x} and {y, z}, because the leading values are the row lengths.
      short[][] table = new short[rows][];
      int width = header & 0x3ff;
      int stop = ragged != 0 ? rows : 0;
      int remaining = header & 0;
      int position = total;
      while (position > stop) {
         if (remaining == 0) {
            rows--;
            remaining = ragged != 0 ? values[rows] : width;
            table[rows] = new short[remaining];
         }
         if (remaining > 0) {
            short[] row = table[rows];
            remaining--;
            position--;
            row[remaining] = values[position];
         }
      }
      // Rows the values never reached become empty arrays.
      while (rows > 0) {
         rows--;
         table[rows] = new short[0];
      }
      return table;
   }

   /**
    * Narrows each value to a byte, keeping its low 8 bits.
    */
   private byte[][] toByteArrays(short[][] table) {
      int length = table.length;
      byte[][] result = new byte[length][];
      while (--length >= 0) {
         int rowLength = table[length].length;
         result[length] = new byte[rowLength];
         while (--rowLength >= 0) {
            result[length][rowLength] = (byte) table[length][rowLength];
         }
      }
      return result;
   }

   /**
    * Widens each value to an int with the same value.
    */
   private int[][] toIntArrays(short[][] table) {
      int length = table.length;
      int[][] result = new int[length][];
      while (--length >= 0) {
         int rowLength = table[length].length;
         result[length] = new int[rowLength];
         while (--rowLength >= 0) {
            result[length][rowLength] = table[length][rowLength];
         }
      }
      return result;
   }

   // rebuilds PNG images from the shared chunks stored in /imgData
   Image[] loadImages(int group) {
      DataInputStream stream = this.openDataStream("/imgData");
      Image[] images = null;
      try {
         int skip = 0;
         byte groupCount = stream.readByte();
         byte[] groupSizes = new byte[groupCount];
         if (group >= groupCount) {
            return null;
         }
         stream.read(groupSizes);
         int k = 0;
         while (k < group) {
            skip += groupSizes[k++];
         }
         byte imageCount = groupSizes[group];
         images = new Image[imageCount];
         // The size byte counts bytes, so dividing by 4 gives the number of entries.
         int chunkCount = stream.readByte() / 4;
         byte[][] chunks = new byte[chunkCount][4];
         for (int chunk = 0; chunk < chunkCount; chunk++) {
            stream.read(chunks[chunk]);
         }
         for (int skipped = 0; skipped < skip; skipped++) {
            // Each earlier image is skipped by its stored length plus one byte.
            stream.skip(stream.readShort() + 1);
         }
         int image = 0;
         while (image < imageCount) {
            int dataLength = stream.readShort();
            // The buffer is sized from the stored length, plus 20 bytes, plus 5 for each unit of
            // the count byte that follows.
            byte[] png = new byte[dataLength + 20 + stream.readByte() * 5];
            // Entries 0 and 6 together form the 8-byte file signature, and the blocks are written
            // after it.
            System.arraycopy(chunks[0], 0, png, 0, 4);
            System.arraycopy(chunks[6], 0, png, 4, 4);
            dataLength += 8;
            int position;
            short blockLength;
            // Each block is written as a 4-byte big-endian length, then a 4-byte type picked from
            // the table by index, then length + 4 bytes from the stream: the data plus its
            // checksum.
            for (position = 8; position < dataLength; position += blockLength) {
               short length = stream.readShort();
               png[position++] = 0;
               png[position++] = 0;
               png[position++] = (byte) (length >>> 8);
               png[position++] = (byte) (length & 0xff);
               System.arraycopy(chunks[stream.readByte()], 0, png, position, 4);
               position += 4;
               blockLength = (short) (length + 4);
               byte[] block = new byte[blockLength];
               stream.read(block);
               System.arraycopy(block, 0, png, position, blockLength);
            }
            // Closes the file with a zero-length final chunk whose type and checksum come from
            // entries 5 and 7.
            png[position++] = 0;
            png[position++] = 0;
            png[position++] = 0;
            png[position++] = 0;
            System.arraycopy(chunks[5], 0, png, position, 4);
            System.arraycopy(chunks[7], 0, png, position + 4, 4);
            images[image++] = Image.createImage(png, 0, png.length);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
      this.closeStream(stream);
      return images;
   }

   /**
    * Loads /name.png; a missing or unreadable image prints its name and returns null.
    */
   Image loadImage(String name) {
      Image image = null;
      try {
         image = Image.createImage("/" + name + ".png");
      } catch (IOException e) {
         System.out.println(name);
      }
      return image;
   }

   /**
    * Draws the width by height area of image that starts at sourceX, sourceY onto x, y, by
    * clipping to the target and shifting the whole image. The clip stays set afterwards, so
    * callers reset it before drawing elsewhere.
    */
   public void drawSprite(Graphics graphics, Image image, int x, int y, int sourceX, int sourceY, int width, int height) {
      graphics.setClip(x, y, width, height);
      graphics.drawImage(image, x - sourceX, y - sourceY, 20);
   }

   /**
    * Draws text in outlineColor shifted one pixel in each of four directions, then in color on
    * top, which gives a one-pixel outline.
    */
   public void drawOutlinedText(String text, int color, int outlineColor, Graphics graphics, int x, int y, int anchor) {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }
}
